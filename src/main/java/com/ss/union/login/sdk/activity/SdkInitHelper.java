package com.ss.union.login.sdk.activity;

import android.content.Context;

import com.ss.union.sdk.article.base.ArticleHost;

/**
 * Fetches the server config if it is not loaded yet. The fetch itself is ArticleHost's; when it
 * is done, ArticleHost.ConfigListener.onConfigRefresh() fires.
 */
public class SdkInitHelper {

    private SdkInitHelper() {
    }

    public static void requestConfig(Context context) {
        ArticleHost.getInstance().requestConfig(context);
    }
}
