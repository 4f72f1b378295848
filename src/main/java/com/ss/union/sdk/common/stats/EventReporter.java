/*
 * Builds one analytics event as a list of named parameters and posts it to the event URL without
 * waiting: a failure is only logged at debug level and a success reply is ignored. Every event
 * also carries the open id held by report.EventReporter, read at the moment of sending, and the
 * device's ANDROID_ID. The device id is looked up through the given context or, when that is null,
 * through the context SpipeData holds. In this code, report.EventReporter and PayAccount.sendEvent
 * call in here.
 */
package com.ss.union.sdk.common.stats;

import android.content.Context;
import android.provider.Settings;

import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;

/**
 * 上报数据: posts each event to the server's event endpoint, fire and forget. Every event carries
 * the current open id and the device id.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";

    private EventReporter() {
    }

    /**
     * Same request as the full form, with no extra parameter.
     */
    public static void onEvent(Context context, String category, String tag, String label, long value, long extValue) {
        onEvent(context, category, tag, label, value, extValue, null);
    }

    /**
     * extra (error details and the like) is sent only when given.
     */
    public static void onEvent(Context context, String category, String tag, String label, long value, long extValue, String extra) {
        // Null category, tag and label become "" so every parameter has a string value; value and
        // ext_value go out as decimal text, e.g. 1L is sent as "1".
        ArrayList<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("category", category == null ? "" : category));
        params.add(new NetParam("tag", tag == null ? "" : tag));
        params.add(new NetParam("label", label == null ? "" : label));
        params.add(new NetParam("value", String.valueOf(value)));
        params.add(new NetParam("ext_value", String.valueOf(extValue)));
        // Taken at send time, so an event posted before setUtAndOpenId has run carries an empty
        // open id.
        params.add(new NetParam("open_id", com.ss.union.sdk.common.report.EventReporter.getOpenId()));
        params.add(new NetParam("device_id", getDeviceId(context)));
        if (extra != null) {
            params.add(new NetParam("extra", extra));
        }
        // The callback is not tied to the caller, so nothing waits for or retries the post.
        NetManager.getInstance().postWithParams(LoginUrls.EVENT_URL, params, new RequestCallback() {
            @Override
            public void onError(HttpException e) {
                Logger.d(TAG, "event not posted: " + e.getMessage());
            }

            @Override
            public void onSuccess(String result) {
            }
        });
    }

    /**
     * The device's ANDROID_ID, "" when there is none.
     */
    public static String getDeviceId() {
        // Null makes the lookup fall back to the context SpipeData holds.
        return getDeviceId(null);
    }

    private static String getDeviceId(Context context) {
        // PayAccount.sendEvent passes null once its activity is gone, so this fallback serves that
        // case too.
        if (context == null) {
            context = SpipeData.instance().getContext();
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
