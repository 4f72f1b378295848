/*
 * Stand-in for the H5Box runtime (com.lemuellabs.h5box) on the system WebView: the constructor
 * keeps the activity and the WebView; the app calls nothing else.
 */
package com.lemuellabs.h5box;

import android.app.Activity;
import android.webkit.WebView;

public class H5BoxWebkit {

    private final Activity activity;
    private final WebView webView;

    public H5BoxWebkit(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
}
