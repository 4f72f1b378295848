package com.ss.union.sdk.common.report;

import android.app.Activity;

/**
 * The SDK's own reports (screens shown and hidden, logins) and the state they share: the server
 * config and the current user. Events are posted through stats.EventReporter.
 */
public class EventReporter {
    private static final String CATEGORY = "SDK_GAME";

    private static volatile String configValue = "";
    private static volatile int uidType;
    private static volatile String openId = "";

    private EventReporter() {
    }

    public static void onActivityShown(Activity activity) {
        com.ss.union.sdk.common.stats.EventReporter.onEvent(activity, CATEGORY, "activity_show",
                activity.getClass().getSimpleName(), 0L, 0L);
    }

    public static void onActivityHidden(Activity activity) {
        com.ss.union.sdk.common.stats.EventReporter.onEvent(activity, CATEGORY, "activity_hide",
                activity.getClass().getSimpleName(), 0L, 0L);
    }

    /**
     * A login, with the current user type as label; value is 1 for a new user.
     */
    public static void onLogin(Activity activity, int newUser) {
        com.ss.union.sdk.common.stats.EventReporter.onEvent(activity, CATEGORY, "login",
                String.valueOf(uidType), newUser, 0L);
    }

    /**
     * The server config (the "data" object of the config reply) as a string; "" until it has been
     * fetched.
     */
    public static String getConfigValue() {
        return configValue;
    }

    public static void setConfigValue(String value) {
        configValue = value == null ? "" : value;
    }

    /**
     * The current user, whose open id every event carries; an empty open id means nobody is
     * logged in.
     */
    public static void setUtAndOpenId(int uidType, String openId) {
        EventReporter.uidType = uidType;
        EventReporter.openId = openId == null ? "" : openId;
    }

    public static String getOpenId() {
        return openId;
    }
}
