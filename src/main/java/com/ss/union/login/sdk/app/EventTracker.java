package com.ss.union.login.sdk.app;

import android.content.Context;

import com.ss.union.sdk.common.stats.EventReporter;
import com.ss.union.sdk.videoshare.result.DouYinShareResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the SDK's UI events (tag + label) under one category through stats.EventReporter. The
 * int codes go in the event's ext_value; error details in its extra field.
 */
public class EventTracker {
    /** The category every SDK screen reports under. */
    private static final String DEFAULT_CATEGORY = "SDK_GAME";

    private final String category;

    public EventTracker(String category) {
        this.category = category;
    }

    /**
     * Static so screens without a tracker (IdentityVerifyActivity) can report; it uses
     * DEFAULT_CATEGORY, the category every tracker is created with.
     */
    public static void onEvent(Context context, String tag, String label) {
        EventReporter.onEvent(context, DEFAULT_CATEGORY, tag, label, 0L, 0L);
    }

    public void onEvent(Context context, String tag, String label, int code) {
        EventReporter.onEvent(context, category, tag, label, 0L, code);
    }

    public void onEvent(Context context, String tag, String label, long value, int code) {
        EventReporter.onEvent(context, category, tag, label, value, code);
    }

    public void onEvent(Context context, String tag, String label, long value, int code, String errorExtra) {
        EventReporter.onEvent(context, category, tag, label, value, code, errorExtra);
    }

    public void onEventWithCode(Context context, String tag, String label, int code) {
        onEvent(context, tag, label, code);
    }

    public void trackEvent(Context context, String tag, String label) {
        EventReporter.onEvent(context, category, tag, label, 0L, 0L);
    }

    public void logEvent(Context context, String tag, String label) {
        trackEvent(context, tag, label);
    }

    /**
     * A failed request: the error code as ext_value and the server's log id as extra.
     */
    public void track(Context context, String tag, String label, long value, int errorCode, String logId) {
        EventReporter.onEvent(context, category, tag, label, value, errorCode, logId);
    }

    /**
     * Event labels of the Douyin share errnos (DouYinShareResult), as DouYinShareSession reports
     * them; callers report errnos not listed as "douyin_error_other".
     */
    public static class ShareErrors {
        public static final Map<Integer, String> EVENT_NAMES;

        static {
            Map<Integer, String> names = new HashMap<Integer, String>();
            names.put(DouYinShareResult.ERRNO_NOT_INSTALLED, "douyin_app_un_installed");
            names.put(DouYinShareResult.ERRNO_NOT_SUPPORT_SHARE, "douyin_app_un_sup");
            EVENT_NAMES = Collections.unmodifiableMap(names);
        }

        private ShareErrors() {
        }
    }
}
