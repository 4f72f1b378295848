package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;

import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

/**
 * The game's entry to the SDK. Every call goes to the GameSdk singleton, so init must run first
 * (from Application.onCreate).
 */
public class SsGameApi {

    private SsGameApi() {
    }

    public static void init(Context context, SdkParamsConfig config) {
        GameSdk.init(context, config);
    }

    /**
     * Starts the login flow; its result reaches the callback. requestCode is the code the login
     * screen's result comes back under.
     */
    public static void tryLogin(Activity activity, int requestCode, StatusCallback callback) {
        GameSdk.getInstance().startLogin(activity, requestCode, callback);
    }

    /**
     * Pays after the identity and login checks; not logged in starts a login first.
     */
    public static void tryPay(Activity activity, PayRequestData requestData, SSPayCallback callback) {
        GameSdk.getInstance().pay(activity, requestData, callback);
    }

    /**
     * Re-attaches the floating view after the activity's configuration changed.
     */
    public static void onConfigChange(Activity activity, int orientation) {
        GameSdk.getInstance().refreshFloatingView(activity);
    }

    public static void onPause(Activity activity) {
        GameSdk.getInstance().hideFloatingView(activity);
    }

    public static void onResume(Activity activity) {
        GameSdk.getInstance().showFloatingView(activity);
    }
}
