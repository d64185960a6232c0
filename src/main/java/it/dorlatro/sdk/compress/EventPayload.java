/*
 * Pairs an event name with its parameter map; both references are final.
 */
package it.dorlatro.sdk.compress;

import java.util.Map;

public final class EventPayload {

    public final String name;
    public final Map parameters;

    public EventPayload(String name, Map parameters) {
        this.name = name;
        this.parameters = parameters;
    }
}
