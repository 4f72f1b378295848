/*
 * Stand-in for TalkingData Game Analytics (com.tendcloud.tenddata.TalkingDataGA): keeps the app id
 * and channel, reads the device id from ANDROID_ID and writes each event to the log instead of
 * sending it.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

public class TalkingDataGA {

    static final String TAG = "TalkingDataGA";

    static String appId;
    static String channel;

    public static void init(Activity activity, String appId, String channel) {
        TalkingDataGA.appId = appId;
        TalkingDataGA.channel = channel;
        Log.i(TAG, "init appId=" + appId + " channel=" + channel);
    }

    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event " + eventId + " " + context());
    }

    /** The app id, channel and account an event or mission belongs to, for the log line. */
    static String context() {
        return "appId=" + appId + " channel=" + channel + " account=" + TDGAAccount.current;
    }
}
