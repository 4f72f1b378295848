package com.ss.union.login.sdk.model;

/**
 * An account as the server reports it after a login or a bind: ids, session and profile.
 * SpipeData keeps the current user from it.
 */
public class BindResult {
    public long userId;
    public String openId;
    public String loginId;
    public String accessToken;
    /** The account's own credential (a visitor logs in with it). */
    public String token;
    public String sessionKey;
    /** Session lifetime in seconds. */
    public long expiresIn;
    public long expiredIn;
    /** When the session ends, in epoch seconds. */
    public long expiresAt;
    public int uidType;
    public int userType;
    /** 0 phone, 1 guest, 2 douyin. */
    public int loginType;
    public String mobile;
    public String screenName;
    public String userName;
    public String avatarUrl;
    public int gender;
    public String description;
    public String platform;
    public String gameId;
    public String playerId;
    /** 0 while the ID card is not verified (SpipeData then asks for it before pay). */
    public int hasVerified;
    /** 1 when verification is mandatory. */
    public int needVerify;
}
