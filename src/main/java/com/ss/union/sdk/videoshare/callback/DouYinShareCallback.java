/*
 * Reports how one share ended, passing the result with its error number and message.
 */
package com.ss.union.sdk.videoshare.callback;

import com.ss.union.sdk.videoshare.result.DouYinShareResult;

/**
 * 抖音分享的结果回调
 */
public interface DouYinShareCallback {
    void onSuc(DouYinShareResult result);

    void onFail(DouYinShareResult result);
}
