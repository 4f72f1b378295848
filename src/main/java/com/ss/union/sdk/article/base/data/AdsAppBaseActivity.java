package com.ss.union.sdk.article.base.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

/**
 * Base screen of the ads part; holds the helper that opens a link in a browser screen.
 */
public abstract class AdsAppBaseActivity extends BaseActivity {

    /**
     * Starts browserClass with url as the Intent data and title as its title (none: the default
     * title). An sslocal://webview link (the bridge's open) opens its url parameter with its title
     * parameter as the title.
     */
    public static void startBrowser(Activity activity, String url, String title,
                                    Class<? extends BrowserActivity> browserClass) {
        Uri uri = Uri.parse(url);
        if ("sslocal".equals(uri.getScheme()) && "webview".equals(uri.getHost())) {
            title = uri.getQueryParameter("title");
            uri = Uri.parse(uri.getQueryParameter("url"));
        }
        Intent intent = new Intent(activity, browserClass);
        intent.setData(uri);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
