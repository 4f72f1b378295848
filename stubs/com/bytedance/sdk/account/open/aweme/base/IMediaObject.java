// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): the media a share carries.
package com.bytedance.sdk.account.open.aweme.base;

/**
 * Media for a share: {@link DYVideoObject} or {@link DYImageObject}.
 */
public interface IMediaObject {
}
