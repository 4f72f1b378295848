// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): base of the responses Douyin sends back.
package com.bytedance.sdk.account.common.model;

/**
 * A response from Douyin, delivered to the caller's entry activity.
 */
public abstract class BaseResp {
    public static final int ERR_OK = 0;
    public static final int ERR_COMMON = -1;

    public int errorCode;

    /** The kind of response: {@link SendAuth#TYPE} or 4 for a share. */
    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == ERR_OK;
    }
}
