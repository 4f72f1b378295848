/*
 * Stand-in for the H5Box runtime (com.lemuellabs.h5box) on the X5 WebView: the constructor keeps
 * the activity and the WebView; the app calls nothing else.
 */
package com.lemuellabs.h5box;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;

public class H5Box {

    private final Activity activity;
    private final WebView webView;

    public H5Box(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
}
