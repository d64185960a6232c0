package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * Static entry point. Every public call catches all Throwables and only logs them, so SDK errors
 * never reach the host app.
 */
public class PrivoniaTracker {
    private PrivoniaTracker() {
    }

    public static class Configuration {
        String locationAfterCVTracking;
        /**
         * Installed-apps collection is off unless explicitly enabled.
         */
        Boolean installedAppsCollectionEnabled = false;

        public boolean isInstalledAppsCollectionEnabled() {
            return installedAppsCollectionEnabled;
        }

        public String getLocationAfterCVTracking() {
            return locationAfterCVTracking;
        }

        public Configuration setInstalledAppsCollectionEnabled(boolean enable) {
            this.installedAppsCollectionEnabled = enable;
            return this;
        }

        public Configuration setLocationAfterCVTracking(String url) {
            this.locationAfterCVTracking = url;
            return this;
        }
    }

    public static void initialize(Application app, String tagId) {
        // The default configuration has collection off and no location URL set.
        initialize(app, tagId, new Configuration());
    }

    public static void initialize(Application app, String tagId, Configuration configuration) {
        try {
            TrackerCore.init(app, tagId, configuration);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void pushEvent(String eventName) {
        // Null attributes are passed straight to Event.createEvent.
        pushEvent(eventName, null);
    }

    public static void pushEvent(String eventName, Map<String, String> attributes) {
        try {
            Event event = Event.createEvent(eventName, attributes);
            TrackerCore.getEventDispatcher().enqueue(event);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void pushPurchase(Intent purchaseData, Bundle purchaseExtras) {
        try {
            Event event = Event.createPurchase(purchaseData, purchaseExtras);
            TrackerCore.getEventDispatcher().enqueue(event);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void setLocationAfterCVTracking(String url) {
        try {
            TrackerCore.setLocationAfterCvTracking(url);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void setInstalledAppsCollectionEnabled(boolean enabled) {
        try {
            TrackerCore.setInstalledAppsCollection(enabled);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }
}
