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
     * Starts browserClass with url as the Intent data. The callers pass no title (null), so the
     * browser shows its default title.
     */
    public static void startBrowser(Activity activity, String url, String title,
                                    Class<? extends BrowserActivity> browserClass) {
        Intent intent = new Intent(activity, browserClass);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }
}
