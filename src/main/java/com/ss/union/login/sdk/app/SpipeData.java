/*
 * Holds the signed-in account's state in one process-wide instance and mirrors it into
 * SharedPreferences. Each account has its own settings file named "<openId>_com.ss.spipe_setting",
 * and a shared users file records the last open id and every open id saved so far. init must run
 * before instance(). loadData fills the fields from an account's file, and onUserInfoRefreshed
 * merges a BindResult and saves only when something changed. Logout and announcement requests post
 * their results to a main-looper WeakHandler, so handleMsg runs callbacks and listeners on the
 * main thread. Most getters and savers pick their file from the current mOpenId, so their result
 * depends on which account is current.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.floating2view.FloatingViewManager;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.SharedPrefsEditorCompat;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakContainer;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.sdk.common.report.EventReporter;
import com.ss.union.sdk.pay.PayAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 用户登录的数据实体
 */
public final class SpipeData implements WeakHandler.IHandler {
    /**
     * Created by the first init call and returned by instance(); later init calls keep this
     * object.
     */
    private static SpipeData mInstance;

    public static final String TAG = "snssdk";
    /**
     * Base names of the per-account settings file and the shared users file; getSharedPreferences
     * prefixes the settings name with the open id and an underscore when one is set.
     */
    public static final String SETTING_SP = "com.ss.spipe_setting";
    public static final String USERS_SP = "com.ss.spipe_user";
    private static final String PKG_NAME = "com.ss.spipe";

    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_PLAYER_ID = "player_id";

    private static final String KEY_APP_USER_KEY = "user_key";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_PAY_TYPE = "user_pay_type";
    private static final String KEY_EXPIRED_IN = "expired_in";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_TOKEN_LOGIN_ID = "login_id";
    private static final String KEY_USER_DESCRIPTION = "user_description";
    private static final String KEY_USER_SCORE = "user_score";
    private static final String KEY_USER_VERIFIED = "user_verified";
    private static final String KEY_USER_NEED_VERIFY= "need_verify";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_UPLOAD_AUTHORIZATION = "upload_authorization";
    private static final String KEY_GAME_ID = "game_id";
    /**
     * Marks "no user id": set at construction, used as loadData's default, and restored when a
     * signed-out response resets the fields.
     */
    private static final long DEFAULT_USER_ID = -1L;

    static final int OP_ERROR_NO_CONNECTION = 12;
    static final int OP_ERROR_SESSION_EXPIRE = 105;
    static final int OP_ERROR_SSL = 21;
    static final int OP_ERROR_UNKNOWN = 18;

    /**
     * -1 after invalidateSession or when loadData finds no stored value.
     */
    private int login_type;
    private boolean mIsLogin;
    private String mUserName;
    private String mMobile = "";
    private String mScreenName;
    private String mUserDescription;
    private int mUserScore;
    private int mGender;
    /**
     * In-memory pay way; getUserPayWay reads the stored value instead and defaults to 1.
     */
    private int mPayWay;
    private String mAccessToken;
    /**
     * 14 is treated as a visitor login by isVisitorLogin; 12 with an empty token is the signed-out
     * case in onUserInfoRefreshed; -1 at construction and 0 after invalidation.
     */
    private int mUidType;
    private long mExpiredIn;
    private long mUserId;
    private String mAvatarUrl;
    private String login_id;
    private String mAppUserKey;
    private String mUploadAuthorization;
    private String mGameId;
    private String mOpenId;
    private String mPlayerID;
    /**
     * Listeners are held weakly, so a listener that is no longer referenced elsewhere drops out
     * without being removed.
     */
    private WeakContainer<onAnnounceMentUpdateListener> mAnnounceListener = new WeakContainer<onAnnounceMentUpdateListener>();

    /**
     * Volatile so a read from another thread sees the latest flag written by onUserInfoRefreshed.
     */
    private volatile boolean mUserVerified;
    private volatile boolean mNeedVerify;
    /**
     * Reports logout and announcement failures, but only those that carry an error log id.
     */
    EventTracker stater = new EventTracker("SDK_GAME");

    /**
     * Bound to the main looper and holding this object weakly; every network callback below goes
     * through it to reach handleMsg.
     */
    protected final WeakHandler mHandler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Message codes dispatched in handleMsg; MSG_QUERY_USER_PROFILE_SUCCESS is a no-op there.
     */
    private static final int MSG_LOGOUT_OK = 1017;
    private static final int MSG_LOGOUT_ERROR = 1018;
    private static final int MSG_USER_CARID_VERIFY_OK = 1055;
    private LogoutCallback logoutCallback;

    private static final int MSG_QUERY_USER_PROFILE_ERROR = 1057;
    private static final int MSG_QUERY_USER_PROFILE_SUCCESS = 1058;
    private static final int MSG_QUERY_ANNOUNCE_ERROR = 1059;
    private static final int MSG_QUERY_ANNOUNCE_SUCCESS = 1060;

    public static final int MSG_USER_INFO_OK = 1001;

    private final Context mContext;
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_UID_TYPE = "uid_type";
    public static final String KEY_SCREEN_NAME = "screen_name";
    /**
     * Keys stored in the shared users file rather than in a per-account file.
     */
    public static final String KEY_LAST_LOGIN_UID = "last_uid";
    public static final String KEY_LOGIN_UID_SET = "login_users";

    /**
     * Keeps the application context, so the process-lifetime singleton does not hold on to an
     * Activity. String fields start as "" rather than null because onUserInfoRefreshed calls
     * equals on them.
     */
    private SpipeData(Context context) {
        mContext = context.getApplicationContext();

        mIsLogin = false;
        mUserName = "";
        mMobile = "";
        mScreenName = "";
        mUserDescription = "";
        mUserScore = 0;
        mPayWay = 1;

        mUserId = DEFAULT_USER_ID;
        mAccessToken = "";
        mUidType = -1;
        mExpiredIn = 0;
        mAvatarUrl = "";
        login_id = "";
        mAppUserKey = "";
        mUploadAuthorization = "";
        mGameId = "";
        mOpenId = "";
        mPlayerID = "";
    }

    /**
     * Only the first call builds the instance; a context passed later is ignored.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new SpipeData(context);
        }
        if (Logger.debug()) {
            Logger.d("Process", " SpipeData = " + mInstance + " pid = " + android.os.Process.myPid());
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static SpipeData instance() {
        if (mInstance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return mInstance;
    }

    /**
     * Skips null entries yielded by the weak container, so a collected listener gets no call.
     */
    private void notifyAnnounceListeners(boolean result, String data) {
        for (onAnnounceMentUpdateListener listener : mAnnounceListener) {
            if (listener != null) {
                listener.updateAnnounce(result, data);
            }
        }
    }

    /**
     * Updates the users file first, then writes every session field into the file of the current
     * mOpenId; if mOpenId is empty the unprefixed file receives them. The app user key and upload
     * authorization are not written here, only by saveUploadSdk. apply() commits asynchronously.
     */
    private void saveData(Context context) {
        saveHasLoginUser(context, mOpenId);

        SharedPreferences sp =getSharedPreferences(context,mOpenId,SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_LOGIN_TYPE, login_type);
        edit.putBoolean(KEY_IS_LOGIN, mIsLogin);
        edit.putLong(KEY_USER_ID, mUserId);
        edit.putString(KEY_ACCESS_TOKEN, mAccessToken);
        edit.putInt(KEY_UID_TYPE, mUidType);
        edit.putInt(KEY_USER_PAY_TYPE, mPayWay);
        edit.putLong(KEY_EXPIRED_IN, mExpiredIn);
        edit.putString(KEY_USER_NAME, mUserName);
        edit.putString(KEY_OPEN_ID, mOpenId);
        edit.putString(KEY_MOBILE, mMobile);
        edit.putInt(KEY_USER_GENDER, mGender);
        edit.putString(KEY_TOKEN_LOGIN_ID, login_id);
        edit.putString(KEY_SCREEN_NAME, mScreenName);
        edit.putBoolean(KEY_USER_VERIFIED, mUserVerified);
        edit.putBoolean(KEY_USER_NEED_VERIFY, mNeedVerify);
        edit.putString(KEY_AVATAR_URL, mAvatarUrl);
        edit.putString(KEY_USER_DESCRIPTION, mUserDescription);
        edit.putInt(KEY_USER_SCORE, mUserScore);
        edit.putString(KEY_GAME_ID, mGameId);
        edit.putString(KEY_PLAYER_ID, mPlayerID);
        edit.apply();
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Uid type 14 is the visitor account.
     */
    public boolean isVisitorLogin() {
        return 14 == mUidType;
    }

    public String getLogin_id() {
        return login_id;
    }

    /**
     * Never returns null, so callers can append the token directly.
     */
    public String getAccessToken() {
        if (mAccessToken == null)
            return "";
        return mAccessToken;
    }


    /**
     * Falls back to the last open id recorded in the users file, so after logout has cleared
     * mOpenId this still returns the previous account.
     */
    public String getMOpenID() {
        if (TextUtils.isEmpty(mOpenId)) {
            SharedPreferences sp = mContext.getSharedPreferences(USERS_SP, 0);
            return sp.getString(KEY_LAST_LOGIN_UID, "");
        }
        return mOpenId;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getGameId() {
        return mGameId;
    }

    /**
     * The stored value wins; the field is only the default when the key is missing.
     */
    public int getLoginType() {
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getInt(KEY_LOGIN_TYPE, login_type);
    }

    /**
     * Reads the stored player id, not the field; returns null only if reading throws.
     */
    public String getmPlayerID() {
        try {
            SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            return sp.getString(KEY_PLAYER_ID, "");
        } catch (Exception ignore) {
            return null;
        }
    }

    public String getScreenName() {
        return mScreenName;
    }

    public String getUploadAuthorization() {
        return mUploadAuthorization;
    }

    public int getUidType() {
        return mUidType;
    }

    public String getAppUserKey() {
        return mAppUserKey;
    }

    /**
     * Open ids ever passed through saveHasLoginUser; empty when there is no context.
     */
    public Set<String> getUserIDs() {
        if (mContext == null)
            return Collections.emptySet();

        SharedPreferences mPrefs = getSharedPreferences(mContext, "", USERS_SP);

        return mPrefs.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
    }

    public String getMobile() {
        return mMobile;
    }


    /**
     * Sets mOpenId before the empty check, so an empty uid clears the current open id but leaves
     * every other field as it was. For uid "abc", the last uid becomes "abc" and fields are read
     * from "abc_com.ss.spipe_setting".
     */
    public void loadData(Context context,String uid) {
        mOpenId = uid;
        if (TextUtils.isEmpty(mOpenId))
            return;

        SharedPreferences users = getSharedPreferences(context, "", USERS_SP);
        users.edit().putString(KEY_LAST_LOGIN_UID, mOpenId).apply();

        SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
        mIsLogin = sp.getBoolean(KEY_IS_LOGIN, false);
        mAccessToken = sp.getString(KEY_ACCESS_TOKEN, "");
        mUidType = sp.getInt(KEY_UID_TYPE, 0);
        mExpiredIn = sp.getLong(KEY_EXPIRED_IN, 0);
        mUserId = sp.getLong(KEY_USER_ID, DEFAULT_USER_ID);
        mUserName = sp.getString(KEY_USER_NAME, "");
        mMobile = sp.getString(KEY_MOBILE, "");
        mGender = sp.getInt(KEY_USER_GENDER, 0);
        mScreenName = sp.getString(KEY_SCREEN_NAME, "");
        mUserVerified = sp.getBoolean(KEY_USER_VERIFIED, false);
        mNeedVerify = sp.getBoolean(KEY_USER_NEED_VERIFY, false);
        mAvatarUrl = sp.getString(KEY_AVATAR_URL, "");
        mUserDescription = sp.getString(KEY_USER_DESCRIPTION, "");
        mUserScore = sp.getInt(KEY_USER_SCORE, 0);
        login_id = sp.getString(KEY_TOKEN_LOGIN_ID, "");
        // The default here is 2, which differs from the constructor's 1 and the default used by
        // getUserPayWay.
        mPayWay = sp.getInt(KEY_USER_PAY_TYPE, 2);
        login_type = sp.getInt(KEY_LOGIN_TYPE, -1);
        mAppUserKey = sp.getString(KEY_APP_USER_KEY, "");
        mUploadAuthorization = sp.getString(KEY_UPLOAD_AUTHORIZATION, "");
        mGameId = sp.getString(KEY_GAME_ID, "");
        // mOpenId is replaced by the stored copy, so a file without an open id entry (for example
        // one cleared by invalidateSession(uid)) leaves it "" and the reporter below is not
        // updated.
        mOpenId = sp.getString(KEY_OPEN_ID, "");
        mPlayerID = sp.getString(KEY_PLAYER_ID, "");

        if (!TextUtils.isEmpty(mOpenId))
            EventReporter.setUtAndOpenId(mUidType, mOpenId);

    }


    /**
     * For openId "42" and SETTING_SP this opens "42_com.ss.spipe_setting"; a null or empty openId
     * opens "com.ss.spipe_setting" itself.
     */
    public SharedPreferences getSharedPreferences(Context context, String openId, String spType) {
        return TextUtils.isEmpty(openId) ? context.getSharedPreferences(spType, Context.MODE_PRIVATE) : context.getSharedPreferences(openId + "_" + spType, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when already logged out. The writes go to the current account's file before
     * mOpenId is cleared; clearing first would send them to the unprefixed file. login_id keeps
     * its value and is rewritten unchanged.
     */
    public void invalidateSession() {
        if (mIsLogin) {
            mIsLogin = false;
            login_type = -1;
            mAccessToken = "";
            mUidType = 0;

            SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(KEY_IS_LOGIN, mIsLogin);
            edit.putString(KEY_TOKEN_LOGIN_ID, login_id);
            edit.putInt(KEY_LOGIN_TYPE, login_type);
            edit.putInt(KEY_UID_TYPE, mUidType);
            edit.apply();
            mOpenId = "";
            // Tells the reporter that no account is active: uid type 0 and an empty open id.
            EventReporter.setUtAndOpenId(mUidType, mOpenId);
        }
    }

    /**
     * Empties the named account's file entirely; the in-memory fields and the users file are
     * untouched.
     */
    public void invalidateSession(String uid) {
        SharedPreferences sp = getSharedPreferences(mContext, uid, SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear().apply();
    }

    /**
     * The memory flag is always updated. The file written belongs to mOpenId, and uid only decides
     * whether any write happens.
     */
    public void saveLoginStatus(Context context, String uid, boolean isLogin) {
        mIsLogin = isLogin;
        if (!TextUtils.isEmpty(uid)) {
            SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(KEY_IS_LOGIN, isLogin);
            edit.apply();
        }
    }


    /**
     * Messages whose obj is not a BindResult change nothing. Each field is compared with the
     * response and replaced only if different, and any change sets hasUpdate. For example, a
     * refresh that differs only in screen name leads to one reporter update and one saveData.
     */
    public void onUserInfoRefreshed(Message msg, boolean loadFromNAPI) {


        boolean hasUpdate = false;
        if (msg.obj instanceof BindResult) {

            BindResult result = (BindResult) msg.obj;

            long newUserId = result.userId;
            String newAccessToken = result.accessToken;

            // Uid type 12 with an empty token is handled as a signed-out response. Fields are
            // reset only when currently logged in, and mobile, login id and login type are left as
            // they were. The user's own file is saved before the open id is cleared.
            if (result.uidType == 12 && TextUtils.isEmpty(newAccessToken)) {
                if (mIsLogin) {
                    mIsLogin = false;
                    mUserId = DEFAULT_USER_ID;
                    mAccessToken = "";
                    mUidType = 0;
                    mUserName = "";
                    mGender = 0;
                    mScreenName = "";
                    mAvatarUrl = "";
                    mUserDescription = "";
                    mUserScore = 0;
                    saveData(mContext);
                    mOpenId = "";

                    hasUpdate = true;
                }
                // if not login, do nothing on this situation.
            } else {

                // The first switch to logged in also syncs cookies; any exception from the sync is
                // swallowed so the merge goes on.
                if (!mIsLogin) {
                    hasUpdate = true;
                    mIsLogin = true;

                    try {
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception e) {
                    }
                }
                if (mUserId != newUserId) {
                    hasUpdate = true;
                    mUserId = newUserId;
                }

                if (!mAccessToken.equals(result.accessToken)) {
                    hasUpdate = true;
                    mAccessToken = result.accessToken;

                    // A changed token is also handed to the pay account so payments use the new
                    // session.
                    PayAccount.getInstance().setAccessToken(mAccessToken);
                }
                if (mUidType != result.uidType) {
                    hasUpdate = true;
                    mUidType = result.uidType;


                    // The label means "visitor account". It is set only when the uid type changes
                    // to 14, and a non-empty result.mobile further down overrides it.
                    if (mUidType == 14) {
                        //本地写个游客账号吧
                        mMobile = "游客账号";
                    }

                }
                if (!login_id.equals(result.loginId)) {
                    hasUpdate = true;
                    login_id = result.loginId;
                }

                // A hasVerified of 0 counts as verified; handleMsg applies the same mapping to the
                // JSON verify result.
                if (mUserVerified != (result.hasVerified == 0)) {
                    hasUpdate = true;
                    mUserVerified = (result.hasVerified == 0);
                }
                if (mNeedVerify != (result.needVerify == 1)) {
                    hasUpdate = true;
                    mNeedVerify = (result.needVerify == 1);
                }
                if (login_type != result.loginType) {
                    hasUpdate = true;
                    login_type = result.loginType;
                }
                // A new open id also changes which file saveData writes to below.
                if (!mOpenId.equals(result.openId)) {
                    hasUpdate = true;
                    mOpenId = result.openId;
                }

                if (!mGameId.equals(result.gameId)) {
                    hasUpdate = true;
                    mGameId = result.gameId;
                }
                if (!mPlayerID.equals(result.playerId)) {
                    hasUpdate = true;
                    mPlayerID = result.playerId;
                }
                if (!mScreenName.equals(result.screenName)) {
                    hasUpdate = true;
                    mScreenName = result.screenName;
                }
                if (result.expiredIn != mExpiredIn) {
                    hasUpdate = true;
                    mExpiredIn = result.expiredIn;
                }
                if (!StringUtils.equal(mAvatarUrl, result.avatarUrl)) {
                    hasUpdate = true;
                    mAvatarUrl = result.avatarUrl;
                }
                // An empty mobile in the response keeps the local value, including the visitor
                // label.
                if (!TextUtils.isEmpty(result.mobile)) {
                    if (!mMobile.equals(result.mobile)) {
                        hasUpdate = true;
                        mMobile = result.mobile;
                    }
                }
                // Set on every non-signed-out response, even when no field changed.
                mIsLogin = true;
            }
        }
        if (hasUpdate) {
            Log.e(TAG, "onUserInfoRefreshed: setUTAndOpenID");
            EventReporter.setUtAndOpenId(mUidType, mOpenId);
            saveData(mContext);
        }
    }


    /**
     * Replaces any pending callback. login_id is sent only when non-empty. Success and failure
     * both reach handleMsg, and an exception thrown while building or posting the request becomes
     * an error message too.
     */
    public void loginOut(LogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;

        try {
            UrlBuilder urlBuilder = new UrlBuilder(LoginUrls.LOGOUT_URL);
            ArrayList<NetParam> params = new ArrayList<NetParam>();
            if (!TextUtils.isEmpty(login_id)) {
                params.add(new NetParam("login_id", login_id));
            }
            NetManager.getInstance().postWithParams(urlBuilder.toString(), params, new RequestCallback() {
                @Override
                public void onError(HttpException e) {
                    sendLogoutErrorMsg(e);
                }

                @Override
                public void onSuccess(String result) {
                    mHandler.sendEmptyMessage(MSG_LOGOUT_OK);
                }
            });


        } catch (Exception e) {
            sendLogoutErrorMsg(new HttpException(e.getMessage()));
        }
    }

    /**
     * The HttpException rides on the message so handleMsg can report it and pass it to the
     * callback.
     */
    private void sendLogoutErrorMsg(HttpException error) {
        Message msg = Message.obtain();
        msg.obj = error;
        msg.what = MSG_LOGOUT_ERROR;
        mHandler.sendMessage(msg);
    }

    /**
     * Runs on the main looper for every message sent through mHandler.
     */
    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {

            // Clears the session, hides the floating view, then calls the callback once and drops
            // it so it cannot fire again.
            case MSG_LOGOUT_OK: {
                invalidateSession();
                FloatingViewManager.getInstance().hide();
                if (logoutCallback != null) {
                    logoutCallback.onSuccess();
                    logoutCallback = null;
                }
                break;
            }
            // A failed cast or a null obj throws inside the try and is swallowed; in that case the
            // callback is not called and is kept.
            case MSG_LOGOUT_ERROR: {
                try {
                    HttpException result = (HttpException) msg.obj;
                    if (!TextUtils.isEmpty(result.getError_logID())) {
                        stater.track(mContext, "logout", "logout_error", 1L, result.getError_code(), result.getError_logID());
                    }
                    if (logoutCallback != null) {
                        logoutCallback.onFailure(result);
                        logoutCallback = null;
                    }
                } catch (Exception e) {
                }
                break;
            }
            // Missing keys default to has_verified 0 and need_verify 1, which store verified true
            // and must-verify true. Only the files are written, not the volatile fields.
            case MSG_USER_CARID_VERIFY_OK: {
                JSONObject json = (JSONObject) msg.obj;
                int hasVerified = json.optInt("has_verified", 0);
                int needVerify = json.optInt("need_verify", 1);

                saveUserVerifyCardID(hasVerified == 0);
                saveUserNeedVerifyCardID(needVerify == 1);
                break;
            }
            case MSG_QUERY_USER_PROFILE_SUCCESS: {
                break;
            }
            case MSG_QUERY_USER_PROFILE_ERROR: {
                // A null profile makes saveUserProfile return without changes.
                saveUserProfile(null);
                break;
            }
            case MSG_QUERY_ANNOUNCE_SUCCESS: {
                notifyAnnounceListeners(true, (String) msg.obj);
                break;
            }
            // Listeners are told of the failure with null data even when reading or tracking the
            // exception fails.
            case MSG_QUERY_ANNOUNCE_ERROR: {
                try {
                    HttpException result = (HttpException) msg.obj;
                    if (!TextUtils.isEmpty(result.getError_logID())) {
                        stater.track(mContext, "query_announce", "query_announce_logout_error", 1L, result.getError_code(), result.getError_logID());
                    }
                } catch (Exception ignore) {
                }
                notifyAnnounceListeners(false, null);
                break;
            }
        }
    }

    /**
     * A null result changes nothing. mOpenId is replaced first, so the four keys go to the new
     * account's file; a userId of 0 keeps the current id. The users file is not updated here.
     */
    public void saveUserProfile(BindResult result) {
        if (mContext == null)
            return;
        if (result != null) {
            mOpenId = result.openId;
            mUserId = result.userId == 0 ? mUserId : result.userId;
            mScreenName = result.screenName;
            mAvatarUrl = result.avatarUrl;


            SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            SharedPreferences.Editor edit = sp.edit();

            edit.putString(KEY_OPEN_ID, mOpenId);
            edit.putLong(KEY_USER_ID, mUserId);
            edit.putString(KEY_SCREEN_NAME, mScreenName);
            edit.putString(KEY_AVATAR_URL, mAvatarUrl);
            SharedPrefsEditorCompat.apply(edit);
        }
    }


    /**
     * Adds mOpenId to the set, while the last uid receives the uid argument; saveData passes
     * mOpenId for both. The stored set is copied into a new HashSet before adding, so the instance
     * returned by getStringSet is left unmodified.
     */
    public void saveHasLoginUser(Context context, String uid) {

        SharedPreferences mPrefs = getSharedPreferences(context, "", USERS_SP);

        Set<String> sets = mPrefs.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
        SharedPreferences.Editor edit = mPrefs.edit();
        Set<String> putSets = new HashSet<String>(sets);
        putSets.add(mOpenId);

        edit.putStringSet(KEY_LOGIN_UID_SET, putSets);
        edit.putString(KEY_LAST_LOGIN_UID, uid);
        edit.apply();
    }


    /**
     * Returns the stored verified flag, true when it was never stored, and false when there is no
     * context.
     */
    public boolean needUserVerifyCardID() {
        if (mContext == null)
            return false;

        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getBoolean(KEY_USER_VERIFIED, true);
    }


    /**
     * False when the flag was never stored.
     */
    public boolean needUserMustVerifyCardID() {
        if (mContext == null)
            return false;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getBoolean(KEY_USER_NEED_VERIFY, false);
    }


    /**
     * Writes only the current account's file; mUserVerified keeps its value until loadData or a
     * refresh.
     */
    public void saveUserVerifyCardID(boolean userVerified) {

        if (mContext == null)
            return;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(KEY_USER_VERIFIED, userVerified);
        SharedPrefsEditorCompat.apply(edit);
    }

    /**
     * Like saveUserVerifyCardID, this leaves the in-memory mNeedVerify unchanged.
     */
    public void saveUserNeedVerifyCardID(boolean needVerify) {

        if (mContext == null)
            return;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(KEY_USER_NEED_VERIFY, needVerify);
        SharedPrefsEditorCompat.apply(edit);
    }

    /**
     * The only place these two values are persisted, since saveData does not write their keys.
     */
    public void saveUploadSdk(String app_user_key, String upload_authorization) {
        if (mContext == null)
            return;
        mAppUserKey = app_user_key;
        mUploadAuthorization = upload_authorization;

        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(KEY_APP_USER_KEY, mAppUserKey);
        edit.putString(KEY_UPLOAD_AUTHORIZATION, mUploadAuthorization);
        SharedPrefsEditorCompat.apply(edit);
    }

    /**
     * The parameter shadows the field, so this. is needed for the assignment.
     */
    public void saveGameId(String mGameId) {

        if (mContext == null)
            return;
        this.mGameId = mGameId;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(KEY_GAME_ID, mGameId);
        SharedPrefsEditorCompat.apply(edit);
    }

    /**
     * Runs the GET on the calling thread with a 200 * 1024 = 204800 limit, returning "" on any
     * exception.
     */
    public String getGameIdByNet() {
        UrlBuilder urlBuilder = new UrlBuilder(LoginUrls.GAME_ID_URL);
        try {

            return NetworkUtils.executeGet(200 * 1024, urlBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 1 when there is no context or no stored value.
     */
    public int getUserPayWay() {
        if (mContext == null) {
            return 1;
        }
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getInt(KEY_USER_PAY_TYPE, 1);
    }

    public void saveUserPayWay(int way) {

        if (mContext == null)
            return;
        mPayWay = way;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_USER_PAY_TYPE, mPayWay);
        edit.apply();
    }

    /**
     * One Message is obtained up front and filled by whichever callback fires, so it is sent
     * exactly once. The version name sent is fixed at "1.0".
     */
    public void queryAnnounce() {
        final Message announce = Message.obtain();
        String queryAnnounce = LoginUrls.ANNOUNCE_URL;
        UrlBuilder urlBuilder = new UrlBuilder(queryAnnounce);
        urlBuilder.addParam("client_key", GameSdk.getInstance().getClientKey());
        urlBuilder.addParam("version_name", "1.0");
        queryAnnounce = urlBuilder.toString();
        NetManager.getInstance().get(queryAnnounce, new RequestCallback() {
            @Override
            public void onError(HttpException e) {
                announce.what = MSG_QUERY_ANNOUNCE_ERROR;
                announce.obj = e;
                mHandler.sendMessage(announce);
            }

            @Override
            public void onSuccess(String result) {
                announce.what = MSG_QUERY_ANNOUNCE_SUCCESS;
                announce.obj = result;
                mHandler.sendMessage(announce);
            }
        });
    }


    /**
     * Synchronized on this instance, as is the removal below.
     */
    public synchronized void addAnnounceMentListener(onAnnounceMentUpdateListener updateListener) {
        mAnnounceListener.add(updateListener);
    }

    public synchronized void removeAnnounceMentListener(onAnnounceMentUpdateListener updateListener) {
        mAnnounceListener.remove(updateListener);
    }

    public String getmAvatarUrl() {
        return mAvatarUrl;
    }

}
