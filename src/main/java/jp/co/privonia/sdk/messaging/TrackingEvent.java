/*
 * Describes a tracking event as a type plus a parameter map, and send hands both to a new
 * MessagingRegistration.EventSender. The attribute constructor turns a CustomAttribute into its
 * map under type ATTRIBUTES.
 */
package jp.co.privonia.sdk.messaging;

import java.util.Map;

/**
 * トラッキングイベント
 */
class TrackingEvent {

    enum EventType {
        LAUNCH(1),
        ATTRIBUTES(2),
        PAGEVIEW(3);

        private final int code;

        EventType(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * Searches the three types in order; an unknown code such as 4 returns null.
         */
        static EventType fromCode(int code) {
            for (EventType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    private EventType eventType;
    private Map<String, Object> params;

    TrackingEvent(EventType eventType, Map<String, Object> params) {
        this.eventType = eventType;
        this.params = params;
    }

    TrackingEvent(CustomAttribute customAttribute) {
        this(EventType.ATTRIBUTES, customAttribute.convertToMap());
    }

    /**
     * イベントをログ送信キューに渡す
     */
    void send() {
        new MessagingRegistration.EventSender().send(eventType, params);
    }
}
