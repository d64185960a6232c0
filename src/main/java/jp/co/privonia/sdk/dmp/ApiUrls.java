package jp.co.privonia.sdk.dmp;

class ApiUrls {
    public static String getStoreUrl() {
        // Fixed endpoint; no query parameters are added here.
        return "https://dmp.other.privonia.jp/api/v1/store";
    }

    public static String getConfigsUrl() {
        return "https://dmp.other.privonia.jp/api/v1/configs";
    }
}
