/*
 * Holds a process-wide flag that markStarted sets and isStarted reads; nothing in this class
 * resets it.
 */
package it.dorlatro.sdk.compress;

final class SessionState {

    private static volatile boolean started = false;

    static void markStarted() {
        started = true;
    }

    static boolean isStarted() {
        return started;
    }
}
