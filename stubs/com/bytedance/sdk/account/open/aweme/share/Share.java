// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): the share request and its response.
package com.bytedance.sdk.account.open.aweme.share;

import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;
import com.bytedance.sdk.account.open.aweme.base.DYMediaContent;

/**
 * Sharing media to Douyin.
 */
public class Share {
    public static final int TYPE = 4;

    public static class Request extends BaseReq {
        public DYMediaContent mMediaContent;
        public String mState;
    }

    public static class Response extends BaseResp {
        @Override
        public int getType() {
            return TYPE;
        }
    }
}
