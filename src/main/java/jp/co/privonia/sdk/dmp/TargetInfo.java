package jp.co.privonia.sdk.dmp;

/**
 * Used to store advertising identifier and LAT.
 */
class TargetInfo {
    /**
     * A plain holder: id defaults to null and limitAdTracking to false.
     */
    public String id;
    public boolean limitAdTracking;
}
