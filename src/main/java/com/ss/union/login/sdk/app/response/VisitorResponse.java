package com.ss.union.login.sdk.app.response;

import com.ss.union.login.sdk.model.BindResult;

/**
 * The guest account of this device; its token and open id log it in next.
 */
public class VisitorResponse {
    public int errorCode;
    public String errorMessage;
    /** The server's log id of a refused request. */
    public String errorExtra;
    public BindResult userInfo;
}
