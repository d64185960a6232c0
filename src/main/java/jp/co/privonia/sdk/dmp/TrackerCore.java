/*
 * Process-wide singleton that holds the tracker's shared objects, which other classes reach
 * through static getters. The configuration exists from class loading; every other field stays
 * null until init creates it from the application context. init applies the configuration first,
 * so that InstallTracker sees the conversion location. It creates preferences and the dispatcher
 * before InstallTracker, whose constructor and track method fetch them through the getters. It
 * pauses sending before the install check, so nothing is sent until the install path resumes it or
 * flush is called.
 */
package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.content.Context;
import android.os.Build;

class TrackerCore {
    private Context context;
    private EventDispatcher eventDispatcher;
    private DeviceInfo deviceInfo;

    private TrackerPreferences trackerPrefs;
    // for ma
    private MaPreferences maPreferences;
    private SegmentManager segmentManager;
    private AdvertisingInfoStore advertisingInfoStore;
    private PrivoniaTracker.Configuration configuration;
    private boolean maEnabled;
    private boolean testMode;

    /**
     * Eagerly created; the constructor only makes a default configuration, so applyConfiguration
     * can merge into it before init.
     */
    private static final TrackerCore instance = new TrackerCore();

    public static TrackerPreferences getTrackerPrefs() {
        return instance.trackerPrefs;
    }

    private TrackerCore() {
        this.configuration = createConfiguration();
    }

    private PrivoniaTracker.Configuration createConfiguration() {
        return new PrivoniaTracker.Configuration();
    }

    /**
     * トラッカーを初期化します。
     *
     * @param application Application オブジェクト
     */
    public static void init(Application application, String trackingId,
                            PrivoniaTracker.Configuration configuration) {
        applyConfiguration(configuration);

        Context newContext = application.getApplicationContext();
        instance.context = newContext;
        // The tracking id is passed as the DeviceInfo app key.
        instance.deviceInfo = new DeviceInfo(newContext, trackingId);
        instance.trackerPrefs = new TrackerPreferences(newContext);
        // for ma
        instance.maPreferences = new MaPreferences(newContext);
        // Both flags are read once here; later changes to the preference file are not seen until
        // init runs again.
        instance.maEnabled = instance.maPreferences.isMaEnabled();
        instance.testMode = instance.maPreferences.isTestMode();
        instance.eventDispatcher = new EventDispatcher(trackingId, newContext, instance.deviceInfo);

        // Pause sending while no install time has been recorded yet.
        if (instance.trackerPrefs.isInstallTimeMissing()) {
            instance.eventDispatcher.pause();
        }

        instance.segmentManager = new SegmentManager(trackingId, instance.deviceInfo.getPackageName());
        instance.advertisingInfoStore = new AdvertisingInfoStore(newContext);
        InstallTracker installTracker = new InstallTracker();
        // On first launch no install time exists yet, so track records one; without a conversion
        // location, it also lifts the pause set above.
        if (!installTracker.isInstallRecorded()) {
            installTracker.track(new ConversionPage(newContext));
        }

        // Activity lifecycle callbacks exist only from API 14, so older devices get no
        // ActivityMonitor or AppInfoCollector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActivityMonitor monitor = new ActivityMonitor();

            application.registerActivityLifecycleCallbacks(monitor);
            monitor.addListener(new AppInfoCollector(newContext.getPackageManager(), instance.deviceInfo.getPackageName()));
        }
    }

    public static void setLocationAfterCvTracking(String location) {
        PrivoniaTracker.Configuration config = instance.configuration;
        // A null location is ignored, so once set, the location cannot be cleared through this
        // method.
        if (location != null) {
            config.locationAfterCVTracking = location;
        }
    }

    /**
     * Merges only non-null fields into the stored configuration. For example, an incoming null
     * location keeps the earlier value, and a non-null one replaces it.
     */
    public static void applyConfiguration(PrivoniaTracker.Configuration configuration) {
        PrivoniaTracker.Configuration storedConfiguration = instance.configuration;

        if (configuration.getLocationAfterCVTracking() != null) {
            storedConfiguration.locationAfterCVTracking = configuration.locationAfterCVTracking;
        }

        if (configuration.installedAppsCollectionEnabled != null) {
            storedConfiguration.installedAppsCollectionEnabled = configuration.installedAppsCollectionEnabled;
        }
    }

    public static void setInstalledAppsCollection(boolean enabled) {
        // Writes straight into the shared configuration, so it is visible at once to any code that
        // reads getConfiguration.
        instance.configuration.setInstalledAppsCollectionEnabled(enabled);
    }

    public static EventDispatcher getEventDispatcher() {
        return instance.eventDispatcher;
    }

    public static PrivoniaTracker.Configuration getConfiguration() {
        return instance.configuration;
    }

    public static SegmentData getSegmentData() {
        return instance.segmentManager.getConfig();
    }

    public static DeviceInfo getDeviceInfo() {
        return instance.deviceInfo;
    }

    public static TargetInfo getTargetInfo() {
        return instance.advertisingInfoStore.getAdvertisingInfo();
    }
}
