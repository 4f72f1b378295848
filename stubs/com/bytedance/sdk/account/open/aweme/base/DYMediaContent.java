// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): the content of a share request.
package com.bytedance.sdk.account.open.aweme.base;

public class DYMediaContent {
    public IMediaObject mMediaObject;
}
