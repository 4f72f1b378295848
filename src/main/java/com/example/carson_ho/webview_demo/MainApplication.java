/*
 * Sets up the game SDK with its client and pay keys, then the ad utility, once per process before
 * any activity starts. It also stores the application in a static field for global access.
 */
package com.example.carson_ho.webview_demo;

import android.app.Application;

import com.example.carson_ho.webview_demo.ttad.TTAdUtil;
import com.ss.union.game.sdk.SdkParamsConfig;
import com.ss.union.game.sdk.SsGameApi;

public class MainApplication extends Application {
    public static Application application;
    String clientId_toutiao = "tt";
    String payKey_toutiao = "YOUR_PAY_KEY";
    String clientId_douyin = "YOUR_DOUYIN_CLIENT_KEY";
    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        SdkParamsConfig sdkParamsConfig = new SdkParamsConfig.Builder()
                .buildClientKeyForOne(clientId_toutiao)
                .buildPayKeyForOne(payKey_toutiao)
                .buildClientKeyForDouYin(clientId_douyin)
                .build();
        // Runs before TTAdUtil setup, in application onCreate, so login and pay calls in
        // activities find the SDK ready.
        SsGameApi.init(getApplicationContext(), sdkParamsConfig);
        TTAdUtil.getInstance().onApplication(this);
    }
}
