package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.app.response.AutoLoginResponse;
import com.ss.union.login.sdk.app.response.CommonResponse;
import com.ss.union.login.sdk.app.response.DeviceBindResponse;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.login.sdk.app.response.VisitorResponse;
import com.ss.union.login.sdk.model.BindResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the account requests of the login screens. Each reply is posted to the given handler as
 * what 10 (success) or 11 (failure) with the response object; a transport failure is a
 * CommonResponse with errorCode -1 (for autoLogin an AutoLoginResponse).
 */
public class LoginApi {
    public static final int MSG_SUCCESS = 10;
    public static final int MSG_FAILURE = 11;

    /** Turns one reply into the object posted to the handler. */
    interface Parser {
        Object parse(boolean success, int errorCode, String errorMessage, String errorId, JSONObject data) throws JSONException;
    }

    private final Context context;

    public LoginApi(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether this device's guest account is bound to a phone number. */
    public void queryDeviceBind(Handler handler) {
        send(LoginUrls.DEVICE_BIND_URL, new ArrayList<NetParam>(), handler, false, (success, errorCode, errorMessage, errorId, data) -> {
            DeviceBindResponse response = new DeviceBindResponse();
            response.errorCode = errorCode;
            response.errorMessage = errorMessage;
            response.errorExtra = errorId;
            response.hasBound = data.optBoolean("has_bound");
            return response;
        });
    }

    /** The guest account of this device, created on first use. */
    public void createVisitor(Handler handler) {
        send(LoginUrls.VISITOR_URL, new ArrayList<NetParam>(), handler, false, (success, errorCode, errorMessage, errorId, data) -> {
            VisitorResponse response = new VisitorResponse();
            response.errorCode = errorCode;
            response.errorMessage = errorMessage;
            response.errorExtra = errorId;
            if (success) {
                response.userInfo = parseUser(data);
            }
            return response;
        });
    }

    /** Logs an account in with its token and open id. */
    public void login(Handler handler, long userId, int type, String token, String openId, int uidType, int loginType) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("user_id", String.valueOf(userId)));
        params.add(new NetParam("type", String.valueOf(type)));
        params.add(new NetParam("token", token));
        params.add(new NetParam("open_id", openId));
        params.add(new NetParam("uid_type", String.valueOf(uidType)));
        params.add(new NetParam("login_type", String.valueOf(loginType)));
        sendLogin(LoginUrls.LOGIN_URL, params, handler);
    }

    /**
     * Logs in again with a stored login id; errorCode 1 means it has expired. A transport failure
     * is an AutoLoginResponse too (errorCode -1), since AutoLoginFragment handles only that type.
     */
    public void autoLogin(Handler handler, int uidType, String loginId) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("uid_type", String.valueOf(uidType)));
        params.add(new NetParam("login_id", loginId));
        send(LoginUrls.AUTO_LOGIN_URL, params, handler, true, (success, errorCode, errorMessage, errorId, data) -> {
            AutoLoginResponse response = new AutoLoginResponse();
            response.errorCode = errorCode;
            response.errorMessage = errorMessage;
            if (success) {
                response.userInfo = parseUser(data);
            }
            return response;
        });
    }

    /** Exchanges a Douyin auth code for a login. */
    public void authCodeLogin(Handler handler, int uidType, String code, int loginType) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("uid_type", String.valueOf(uidType)));
        params.add(new NetParam("code", code));
        params.add(new NetParam("login_type", String.valueOf(loginType)));
        sendLogin(LoginUrls.AUTH_CODE_LOGIN_URL, params, handler);
    }

    /**
     * Asks for an SMS code. A failure with a non-empty captcha means the server wants the captcha's
     * text sent along; captcha is null the first time.
     */
    public void sendSmsCode(Handler handler, String mobile, String captcha) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("mobile", mobile));
        if (captcha != null) {
            params.add(new NetParam("captcha", captcha));
        }
        send(LoginUrls.SMS_CODE_URL, params, handler, false, (success, errorCode, errorMessage, errorId, data) -> {
            CommonResponse response = commonResponse(errorCode, errorMessage);
            response.captcha = data.optString("captcha");
            return response;
        });
    }

    /** Logs in with a phone number and the SMS code sent to it. */
    public void mobileLogin(Handler handler, String mobile, String code) {
        List<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("mobile", mobile));
        params.add(new NetParam("code", code));
        sendLogin(LoginUrls.MOBILE_LOGIN_URL, params, handler);
    }

    private void sendLogin(String url, List<NetParam> params, Handler handler) {
        send(url, params, handler, false, (success, errorCode, errorMessage, errorId, data) -> {
            LoginResponse response = new LoginResponse();
            response.errorCode = errorCode;
            response.errorMessage = errorMessage;
            response.errorExtra = errorId;
            if (success) {
                BindResult user = parseUser(data);
                response.userInfo = user;
                response.userId = user.userId;
                response.openId = user.openId;
                response.loginId = user.loginId;
                response.mobile = user.mobile;
                response.screenName = user.screenName;
                response.avatarUrl = user.avatarUrl;
                response.description = user.description;
                response.sessionKey = user.sessionKey;
                response.accessToken = user.accessToken;
                response.expiresAt = user.expiresAt;
                response.userType = user.userType;
                response.userStatus = data.optInt("user_status");
            }
            return response;
        });
    }

    /**
     * Posts the form (with the client key and the device id) and posts the parsed reply to the
     * handler from the network thread. A reply counts as success when its "message" is "success";
     * a refusal carries error_code, description and log_id in its data. A transport failure or an
     * unreadable reply goes to the parser when typedFailure is set, else it is a CommonResponse.
     */
    void send(String url, List<NetParam> params, final Handler handler, final boolean typedFailure, final Parser parser) {
        params.add(new NetParam("client_key", GameSdk.getInstance().getClientKey()));
        params.add(new NetParam("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        NetManager.getInstance().postWithParams(url, params, new RequestCallback() {
            @Override
            public void onError(HttpException e) {
                fail(e.getMessage(), e.getError_logID());
            }

            @Override
            public void onSuccess(String result) {
                Object obj;
                boolean success;
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        data = new JSONObject();
                    }
                    success = "success".equals(json.optString("message"));
                    obj = success ? parser.parse(true, 0, "", "", data)
                            : parser.parse(false, data.optInt("error_code", -1), data.optString("description"), data.optString("log_id"), data);
                } catch (JSONException e) {
                    fail(e.getMessage(), null);
                    return;
                }
                Message.obtain(handler, success ? MSG_SUCCESS : MSG_FAILURE, obj).sendToTarget();
            }

            private void fail(String message, String logId) {
                Object obj = null;
                if (typedFailure) {
                    try {
                        obj = parser.parse(false, -1, message, logId, new JSONObject());
                    } catch (JSONException ignored) {
                        // the parsers read nothing from an empty object
                    }
                } else {
                    obj = commonResponse(-1, message);
                }
                Message.obtain(handler, MSG_FAILURE, obj).sendToTarget();
            }
        });
    }

    private static CommonResponse commonResponse(int errorCode, String errorMessage) {
        CommonResponse response = new CommonResponse();
        response.errorCode = errorCode;
        response.errorMessage = errorMessage;
        response.captcha = "";
        return response;
    }

    /** The account object that every login reply carries as its data. */
    static BindResult parseUser(JSONObject data) {
        BindResult user = new BindResult();
        user.userId = data.optLong("user_id");
        user.openId = data.optString("open_id");
        user.loginId = data.optString("login_id");
        user.accessToken = data.optString("access_token");
        user.token = data.optString("token");
        user.sessionKey = data.optString("session_key");
        user.expiresIn = data.optLong("expires_in");
        user.expiredIn = data.optLong("expires_in");
        user.expiresAt = data.optLong("expires_at");
        user.uidType = data.optInt("uid_type");
        user.userType = data.optInt("user_type");
        user.loginType = data.optInt("login_type");
        user.mobile = data.optString("mobile");
        user.screenName = data.optString("screen_name");
        user.avatarUrl = data.optString("avatar_url");
        user.gender = data.optInt("gender");
        user.description = data.optString("description");
        user.platform = data.optString("platform");
        user.gameId = data.optString("game_id");
        user.playerId = data.optString("player_id");
        user.hasVerified = data.optInt("has_verified");
        user.needVerify = data.optInt("need_verify");
        return user;
    }
}
