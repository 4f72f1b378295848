package com.ss.union.login.sdk.app;

import android.content.Context;

import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.model.BindResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests of UserBindHelper's bind chain: bind the number to the current account, get an
 * auth code for it, log in with that code, then read the user info. Each posts what 10 with its
 * finished query, or 11 with the same query type carrying the error (transport failures too).
 */
public class BindApi {
    private final LoginApi api;

    public BindApi(Context context) {
        api = new LoginApi(context);
    }

    /** Binds the mobile (with its SMS code) to the account of the stored access token. */
    public void bindMobile(WeakHandler handler, String mobile, String code) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("access_token", SpipeData.instance().getAccessToken()));
        params.add(new NetParam("mobile", mobile));
        params.add(new NetParam("code", code));
        api.send(LoginUrls.BIND_MOBILE_URL, params, handler, true, (success, errorCode, errorMessage, errorId, data) -> {
            MobileBindQuery query = new MobileBindQuery();
            fill(query, errorCode, errorMessage, errorId);
            return query;
        });
    }

    /** Asks for a one-time login code for the number bound to the current account. */
    public void requestAuthCode(WeakHandler handler, int type) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("access_token", SpipeData.instance().getAccessToken()));
        params.add(new NetParam("type", String.valueOf(type)));
        api.send(LoginUrls.AUTH_CODE_URL, params, handler, true, (success, errorCode, errorMessage, errorId, data) -> {
            AuthCodeQuery query = new AuthCodeQuery();
            fill(query, errorCode, errorMessage, errorId);
            query.authCode = data.optString("auth_code");
            query.mobile = data.optString("mobile");
            return query;
        });
    }

    /** Logs in with the number and its auth code. */
    public void login(WeakHandler handler, String mobile, String authCode, int type) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("mobile", mobile));
        params.add(new NetParam("code", authCode));
        params.add(new NetParam("type", String.valueOf(type)));
        api.send(LoginUrls.MOBILE_LOGIN_URL, params, handler, true, (success, errorCode, errorMessage, errorId, data) -> {
            LoginQuery query = new LoginQuery();
            fill(query, errorCode, errorMessage, errorId);
            if (success) {
                query.userInfo = LoginApi.parseUser(data);
                query.ticket = data.optString("session_key");
                query.captcha = data.optString("captcha");
            }
            return query;
        });
    }

    /** Reads the account again; ticket is the session key of the login step. */
    public void refreshUserInfo(WeakHandler handler, long userId, int uidType, String platform, String token, String ticket, String captcha) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("user_id", String.valueOf(userId)));
        params.add(new NetParam("uid_type", String.valueOf(uidType)));
        params.add(new NetParam("platform", platform));
        params.add(new NetParam("token", token));
        params.add(new NetParam("ticket", ticket));
        params.add(new NetParam("captcha", captcha));
        api.send(LoginUrls.USER_INFO_URL, params, handler, true, (success, errorCode, errorMessage, errorId, data) -> {
            UserInfoQuery query = new UserInfoQuery();
            fill(query, errorCode, errorMessage, errorId);
            if (success) {
                BindResult user = LoginApi.parseUser(data);
                query.sessionKey = user.sessionKey;
                query.expiresIn = user.expiresIn;
                query.token = user.token;
                query.userId = user.userId;
                query.screenName = user.screenName;
                query.userType = user.userType;
                query.openId = user.openId;
                query.avatarUrl = user.avatarUrl;
                query.gender = user.gender;
                query.description = user.description;
            }
            return query;
        });
    }

    private static void fill(Query query, int errorCode, String errorMessage, String errorId) {
        query.errorCode = errorCode;
        query.errorMessage = errorMessage;
        query.errorId = errorId;
    }

    /** The error fields every step carries. */
    static class Query {
        public int errorCode;
        public String errorMessage;
        public String errorId;
    }

    public static class MobileBindQuery extends Query {
    }

    public static class AuthCodeQuery extends Query {
        public String authCode;
        public String mobile;
    }

    public static class LoginQuery extends Query {
        public BindResult userInfo;
        public String ticket;
        public String captcha;
    }

    public static class UserInfoQuery extends Query {
        public String sessionKey;
        public long expiresIn;
        public String token;
        public long userId;
        public String screenName;
        public int userType;
        public String openId;
        public String avatarUrl;
        public int gender;
        public String description;
    }
}
