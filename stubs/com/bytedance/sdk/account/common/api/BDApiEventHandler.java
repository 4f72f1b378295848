// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): the callback that TTOpenApi.handleIntent reports to.
package com.bytedance.sdk.account.common.api;

import android.content.Intent;

import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;

/**
 * Receives what {@code TTOpenApi.handleIntent} finds in an intent.
 */
public interface BDApiEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);

    /** The intent carried no request or response. */
    void onErrorIntent(Intent intent);
}
