package com.ss.union.login.sdk;

/**
 * Every endpoint of the SDK server, on one base URL. The system property {@code ss.sdk.host}
 * points the SDK at another server (the stand-in on this machine in tests and the start command).
 */
public class LoginUrls {

    public static final String HOST = System.getProperty("ss.sdk.host", "https://sdk.example");
    /** The billing server that WXH5PayActivity asks for an order's state; {@code ss.pay.host} points it elsewhere. */
    public static final String PAY_HOST = System.getProperty("ss.pay.host", "https://pay.example");

    // account
    public static final String DEVICE_BIND_URL = HOST + "/game_sdk/account/device_bind";
    public static final String VISITOR_URL = HOST + "/game_sdk/account/visitor";
    public static final String LOGIN_URL = HOST + "/game_sdk/account/login";
    public static final String AUTO_LOGIN_URL = HOST + "/game_sdk/account/auto_login";
    public static final String AUTH_CODE_LOGIN_URL = HOST + "/game_sdk/account/douyin_login";
    public static final String SMS_CODE_URL = HOST + "/game_sdk/account/send_code";
    public static final String MOBILE_LOGIN_URL = HOST + "/game_sdk/account/mobile_login";
    public static final String BIND_MOBILE_URL = HOST + "/game_sdk/account/bind_mobile";
    public static final String USER_INFO_URL = HOST + "/game_sdk/account/user_info";
    public static final String LOGOUT_URL = HOST + "/game_sdk/account/logout";
    public static final String GAME_ID_URL = HOST + "/game_sdk/account/game_id";
    public static final String idVerifyUrl = HOST + "/game_sdk/account/id_verify";
    public static final String AUTH_CODE_URL = HOST + "/game_sdk/account/auth_code";

    // sdk
    public static final String ANNOUNCE_URL = HOST + "/game_sdk/announce";
    public static final String CONFIG_URL = HOST + "/game_sdk/config";
    public static final String EVENT_URL = HOST + "/game_sdk/event";
    public static final String PLAY_TIME_URL = HOST + "/game_sdk/play_time";

    // pay
    public static final String ORDER_URL = HOST + "/game_sdk/pay/order";
    public static final String PAY_WAY_URL = HOST + "/game_sdk/pay/way";
}
