/*
 * Describes one tracked occurrence. Each static factory sets the type and only the fields that
 * type uses, leaving the rest null or zero, and RequestBuilder reads everything through the
 * getters. The timestamp is the creation moment, except for install events, which carry the
 * recorded install time instead. Instances are built and then handed to EventDispatcher.enqueue.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 計測事象を表現するクラス。Event インスタンスは EventDispatcher#enqueue
 * にわたす為に生成されます。
 */
class Event {
    /**
     * Each constant carries the lowercase value sent as the "type" parameter. StoredEvent keeps
     * the constant name instead.
     */
    enum EventType {
        INSTALL("install"), EVENT("event"),
        PURCHASE("purchase"), ACTIVE("active"), INACTIVE("inactive"), INSTALLED_APP("app"),
        MA_ACTIVE("ma_active"), MA_CUSTOM("ma_custom"), MA_PAGEVIEW("ma_pageview");
        private String value;

        EventType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private EventType type;
    private Date timestamp;
    private String eventName;
    private long activeTime;
    private Map<String, String> params;
    private PurchaseInfo purchase;
    private List<String> installedApps;
    private List<String> preinstalledApps;

    private Event(EventType type) {
        this.type = type;
        // Defaults to the moment of construction; createInstall replaces it afterwards.
        this.timestamp = new Date();
    }

    /**
     * アクティブ事象用の Event を生成します。
     */
    public static Event createActive() {
        return new Event(EventType.ACTIVE);
    }

    /**
     * Google Play より得られた Intent から PurchaseInfo を作成し、
     * それを保持する Event を生成します。
     */
    public static Event createPurchase(Intent intent, Bundle skuDetails) {
        // If PurchaseInfo.parse finds no purchased state, the event still goes out, but without
        // product parameters.
        Event event = new Event(EventType.PURCHASE);
        event.purchase = PurchaseInfo.parse(intent, skuDetails);
        return event;
    }

    /**
     * アプリケーションインストール一覧の事象を生成します。
     * @param installedApps 現在インストールされているアプリケーション一覧
     * @param preinstalledApps プリインストールアプリケーション一覧
     * @return Event オブジェクト
     */
    public static Event createInstalledApps(List<String> installedApps, List<String> preinstalledApps) {
        // Both lists are kept by reference, and a null or empty list is omitted from the request.
        Event event = new Event(EventType.INSTALLED_APP);
        event.installedApps = installedApps;
        event.preinstalledApps = preinstalledApps;
        return event;
    }

    public static Event createEvent(String eventName, Map<String, String> params) {
        Event event = new Event(EventType.EVENT);
        event.eventName = eventName;
        // params may be null; then no "attributes" parameter is sent.
        event.params = params;
        return event;
    }

    public static Event createInstall(long installTime) {
        Event event = new Event(EventType.INSTALL);
        // installTime is epoch milliseconds, as stored by TrackerPreferences, and it overrides the
        // creation time set by the constructor.
        event.timestamp = new Date(installTime);
        return event;
    }

    public static Event createInactive(long activeTime) {
        Event event = new Event(EventType.INACTIVE);
        // Only inactive events set this; every other event type sends active-time "0".
        event.activeTime = activeTime;
        return event;
    }

    public EventType getType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public PurchaseInfo getPurchase() {
        return purchase;
    }

    public List<String> getInstalledApps() {
        return installedApps;
    }

    public List<String> getPreinstalledApps() {
        return preinstalledApps;
    }
}
