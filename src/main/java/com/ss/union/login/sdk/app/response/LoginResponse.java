package com.ss.union.login.sdk.app.response;

import com.ss.union.login.sdk.model.BindResult;

/**
 * A finished login: the account and its new session.
 */
public class LoginResponse {
    public int errorCode;
    public String errorMessage;
    /** The server's log id of a refused request. */
    public String errorExtra;
    public long userId;
    public String openId;
    public String loginId;
    public String mobile;
    public String screenName;
    public String avatarUrl;
    public String description;
    public String sessionKey;
    public String accessToken;
    public long expiresAt;
    /** 0 for an account created by this login, 1 for an existing one. */
    public int userStatus;
    public int userType;
    /** The whole account as parsed, ready for SpipeData. */
    public BindResult userInfo;
}
