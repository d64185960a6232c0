package jp.co.privonia.sdk.dmp;

/**
 * Server-side config. Each leaf stays null unless the server sends it, and readers treat null as
 * off or as the default.
 */
class SegmentData {
    ConversionConfig conversionTracking = new ConversionConfig();
    AppCheckConfig appCheck = new AppCheckConfig();

    static class ConversionConfig {
        CookieConfig cookie = new CookieConfig();

        static class CookieConfig {
            Boolean available;
            String counter;
        }
    }

    static class AppCheckConfig {
        Boolean available;
        Long interval;
    }
}
