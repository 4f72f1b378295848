package com.ss.union.login.sdk.app.response;

import com.ss.union.login.sdk.model.BindResult;

/**
 * Reply of a login with a stored login id. errorCode 1 means the login has expired.
 */
public class AutoLoginResponse {
    public int errorCode;
    public String errorMessage;
    public BindResult userInfo;
}
