/*
 * Binds a mobile number to the user through a chain of four server calls and reports a single
 * result to a Callback. bind stores the callback and the name, then starts the bind request. Each
 * success reply in handleMsg starts the next step: bind, then auth code, then login, then user
 * info refresh. The last step copies the server's user fields into the stored BindResult, hands it
 * to SpipeData and calls onSuccess. A failure at any step reports its code, message, id and step
 * number through onError. One instance is shared, built lazily from the application context.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.sdk.article.base.util.DownloadHelper;

public class UserBindHelper implements WeakHandler.IHandler {
    /**
     * Volatile, so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile UserBindHelper instance;
    /**
     * True only while initInstance is building the instance. A nested getInstance call during that
     * time throws instead of building a second instance.
     */
    private static volatile boolean creating;
    private final BindApi api;
    private final WeakHandler handler;
    private final Context context;
    /**
     * Created by the login step and filled in by the user info step; null until a login reply
     * arrives.
     */
    private BindResult userInfo;
    Callback callback;
    /**
     * Name passed to bind. The last step writes this value into the result, not a name from the
     * user info reply.
     */
    private String userName;

    /**
     * Double-checked locking: only the first caller to find instance null builds it, and it does
     * so under the class lock.
     */
    public static UserBindHelper getInstance(Context context) {
        if (instance == null)
            synchronized (UserBindHelper.class) {
                if (instance == null) {
                    initInstance(context);
                }
            }
        return instance;
    }

    @Override
    public void handleMsg(Message message) {
        switch (message.what) {
            case LoginApi.MSG_SUCCESS:
                if (message.obj instanceof BindApi.MobileBindQuery) {
                    // The bind succeeded, so request the auth code for the next step.
                    this.api.requestAuthCode(this.handler, 4);
                } else if (message.obj instanceof BindApi.AuthCodeQuery) {
                    BindApi.AuthCodeQuery authQuery = (BindApi.AuthCodeQuery) message.obj;
                    this.api.login(this.handler, authQuery.mobile, authQuery.authCode, 0);
                } else if (message.obj instanceof BindApi.LoginQuery) {
                    BindApi.LoginQuery loginQuery = (BindApi.LoginQuery) message.obj;
                    this.userInfo = loginQuery.userInfo;
                    // Keep the login result; the user info reply below is merged into this same
                    // object.
                    this.api.refreshUserInfo(this.handler, this.userInfo.userId, 12, this.userInfo.platform, this.userInfo.token, loginQuery.ticket, loginQuery.captcha);
                } else if (message.obj instanceof BindApi.UserInfoQuery) {
                    BindApi.UserInfoQuery userInfoQuery = (BindApi.UserInfoQuery) message.obj;
                    if (!assertionsDisabled && this.userInfo == null) {
                        throw new AssertionError();
                    }
                    this.userInfo.sessionKey = userInfoQuery.sessionKey;
                    this.userInfo.expiresIn = userInfoQuery.expiresIn;
                    this.userInfo.token = userInfoQuery.token;
                    this.userInfo.userId = userInfoQuery.userId;
                    this.userInfo.screenName = userInfoQuery.screenName;
                    this.userInfo.userName = this.userName;
                    this.userInfo.userType = userInfoQuery.userType;
                    this.userInfo.openId = userInfoQuery.openId;
                    this.userInfo.avatarUrl = userInfoQuery.avatarUrl;
                    this.userInfo.gender = userInfoQuery.gender;
                    this.userInfo.description = userInfoQuery.description;
                    // SpipeData receives the refreshed user as a MSG_USER_INFO_OK message before
                    // the caller's callback runs.
                    SpipeData.instance().onUserInfoRefreshed(Message.obtain(this.handler, SpipeData.MSG_USER_INFO_OK, this.userInfo), false);
                    // The callback is cleared after one call, so a reply that arrives later
                    // reaches no one.
                    if (this.callback != null) {
                        this.callback.onSuccess(this.userInfo);
                        this.callback = null;
                    }
                }
                break;
            case LoginApi.MSG_FAILURE:
                int errorCode = 0;
                String errorMessage = "";
                String errorId;
                long errorSource;
                // errorSource records which step failed: 1 bind, 2 auth code, 3 login, 4 user
                // info. A message with any other obj type reports nothing.
                if (message.obj instanceof BindApi.MobileBindQuery) {
                    errorCode = ((BindApi.MobileBindQuery) message.obj).errorCode;
                    errorMessage = ((BindApi.MobileBindQuery) message.obj).errorMessage;
                    errorSource = 1L;
                    errorId = ((BindApi.MobileBindQuery) message.obj).errorId;
                } else if (message.obj instanceof BindApi.AuthCodeQuery) {
                    errorCode = ((BindApi.AuthCodeQuery) message.obj).errorCode;
                    errorMessage = ((BindApi.AuthCodeQuery) message.obj).errorMessage;
                    errorSource = 2L;
                    errorId = ((BindApi.AuthCodeQuery) message.obj).errorId;
                } else if (message.obj instanceof BindApi.LoginQuery) {
                    errorCode = ((BindApi.LoginQuery) message.obj).errorCode;
                    errorMessage = ((BindApi.LoginQuery) message.obj).errorMessage;
                    errorSource = 3L;
                    errorId = ((BindApi.LoginQuery) message.obj).errorId;
                } else if (message.obj instanceof BindApi.UserInfoQuery) {
                    errorCode = ((BindApi.UserInfoQuery) message.obj).errorCode;
                    errorMessage = ((BindApi.UserInfoQuery) message.obj).errorMessage;
                    // Code 7 gets a fixed message. For other codes, an empty server message falls
                    // back to a string resource chosen by the error code.
                    if (errorCode == 7) {
                        errorMessage = "您所绑定的手机号已注册，请绑定其他手机号或直接登录";
                    } else if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = this.context.getString(DownloadHelper.getErrorStringId(errorCode));
                    }
                    errorSource = 4L;
                    errorId = ((BindApi.UserInfoQuery) message.obj).errorId;
                } else {
                    break;
                }
                onError(errorCode, errorSource, errorMessage, errorId);
                break;
        }
    }


    private void onError(int errcode, long errsource, String errmsg, String errid) {
        if (this.callback != null) {
            // Clearing the callback after reporting means each bind call produces at most one
            // onError or onSuccess.
            this.callback.onError(errcode, errsource, errmsg, errid);
            this.callback = null;
        }
    }

    private UserBindHelper(Context context) {
        // Replies are posted to a handler built on the main looper.
        handler = new WeakHandler(Looper.getMainLooper(), this);
        userInfo = null;
        this.context = context;
        this.api = new BindApi(this.context);
    }

    private static void initInstance(Context context) {
        if (creating) {
            throw new IllegalStateException(
                    "You cannot call UserBindUtils.get() in registerComponents(), use the provided UserBindUtils instance instead");
        }
        creating = true;
        createInstance(context);
        creating = false;
    }

    private static void createInstance(Context context) {
        // The application context is stored, not the passed one, because the static instance is
        // kept for the life of the process.
        Context appContext = context.getApplicationContext();
        instance = new UserBindHelper(appContext);
    }

    /**
     * Calling bind again replaces the callback of an earlier bind. The callback is in place before
     * the request is sent, so no reply is handled without it.
     */
    public void bind(String userName, String code, Callback callback) {
        this.userName = userName;
        this.callback = callback;
        this.api.bindMobile(this.handler, userName, code);
    }

    /**
     * Because this is true, the null check on userInfo in handleMsg never throws.
     */
    private static final boolean assertionsDisabled = true;

    public interface Callback {
        void onError(int code, long source, String message, String id);

        void onSuccess(BindResult result);
    }
}
