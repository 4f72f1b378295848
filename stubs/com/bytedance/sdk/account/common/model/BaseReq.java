// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): base of the requests sent to Douyin.
package com.bytedance.sdk.account.common.model;

/**
 * A request to Douyin. The answer goes to the activity named by {@link #callerLocalEntry}.
 */
public abstract class BaseReq {
    /** Class name of the caller's entry activity. */
    public String callerLocalEntry;
}
