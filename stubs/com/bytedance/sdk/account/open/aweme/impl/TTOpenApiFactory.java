// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): creates the API for an activity.
package com.bytedance.sdk.account.open.aweme.impl;

import android.app.Activity;

import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;

public class TTOpenApiFactory {
    public static TTOpenApi create(Activity activity) {
        return new TTOpenApi(activity);
    }
}
