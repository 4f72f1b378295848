package com.ss.union.login.sdk.app;

/**
 * The tracker MobileActivity logs its permission dialog with; it reports like EventTracker.
 */
public class EventLogger extends EventTracker {

    public EventLogger(String category) {
        super(category);
    }
}
