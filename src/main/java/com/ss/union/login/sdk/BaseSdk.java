package com.ss.union.login.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ss.union.game.sdk.CardVerifyListener;
import com.ss.union.game.sdk.SdkParamsConfig;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.activity.SdkInitHelper;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.onAnnounceMentUpdateListener;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.stats.EventReporter;
import com.ss.union.sdk.pay.PayAccount;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The login half of the SDK: keeps the game's keys, runs the login flow (announcements first,
 * then auto login or login select) and turns the flow's activity result into the StatusCallback.
 * Results reach onActivityResult through ActivityRouter, not through the game's activity.
 */
public abstract class BaseSdk implements onAnnounceMentUpdateListener {
    /** Request code of the certification flow. */
    private static final int REQUEST_CERTIFICATION = MobileActivity.FLOW_CERTIFICATION;
    /** Result code of a failed login flow; the "error" extra says why. */
    private static final int RESULT_LOGIN_ERROR = 1000;

    private final Context context;
    private final SdkParamsConfig config;
    private final ArticleHost articleHost;

    private Activity loginActivity;
    private int loginRequestCode = -1;
    private StatusCallback statusCallback;
    private CardVerifyListener verifyListener;

    /**
     * SpipeData must be initialised before. Loads the last user, so canAutoLogin() knows about
     * them, and starts fetching the server config.
     */
    protected BaseSdk(Context context, SdkParamsConfig config) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.config = config;
        ResourcesId.init(context);
        articleHost = createArticleHost();
        SpipeData.instance().loadData(this.context, SpipeData.instance().getMOpenID());
        SdkInitHelper.requestConfig(this.context);
    }

    protected abstract ArticleHost createArticleHost();

    public Context getContext() {
        return context;
    }

    public String getClientKey() {
        return config.getClientKey();
    }

    public String getDouyinClientKey() {
        return config.getDouyinClientKey();
    }

    public String getSdkName() {
        return "BaseSdk";
    }

    public int getSdkVersion() {
        return 0;
    }

    /**
     * Reports an event with no label. Every event is posted at once, whatever realTime says;
     * extra, when given, travels as the event's extra field.
     */
    public void sendEvent(String category, String tag, long value, long extValue, boolean realTime, JSONObject extra) {
        EventReporter.onEvent(context, category, tag, "", value, extValue, extra == null ? null : extra.toString());
    }

    /**
     * Starts the login flow from activity. Announcements are queried first; updateAnnounce then
     * shows them or skips to the login screen. The result comes back to onActivityResult under
     * requestCode.
     */
    public void login(Activity activity, int requestCode, StatusCallback callback, boolean fromPay) {
        this.loginActivity = activity;
        this.loginRequestCode = requestCode;
        this.statusCallback = callback;
        SpipeData.instance().addAnnounceMentListener(this);
        SpipeData.instance().queryAnnounce();
    }

    public void setVerifyListener(CardVerifyListener listener) {
        this.verifyListener = listener;
    }

    /**
     * A stored user with a login id whose session is still on (no logout since) can log in again
     * without choosing a way.
     */
    public boolean canAutoLogin() {
        SpipeData spipeData = SpipeData.instance();
        return spipeData.isLogin() && !TextUtils.isEmpty(spipeData.getMOpenID()) && !TextUtils.isEmpty(spipeData.getLogin_id());
    }

    protected void showAnnouncements(ArrayList<AnnounceInfo> announces) {
        MobileActivity.launchAnnounceFlow(loginActivity, loginRequestCode, announces);
    }

    protected void onAnnounceSkipped() {
        if (canAutoLogin()) {
            MobileActivity.launchAutoCode(loginActivity, loginRequestCode);
        } else {
            MobileActivity.launchFlow(loginActivity, loginRequestCode);
        }
    }

    /**
     * Called after a successful login, with the activity the login was started from.
     */
    protected void onLoginSuccess(Activity activity) {
    }

    /**
     * Certification results go to the verify listener with the result code. Login results: OK
     * with the user's ids loads that user and reports success; anything else (1000 with an
     * "error" extra, cancel, or back out of the flow without a user) reports an exception.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CERTIFICATION) {
            if (verifyListener != null) {
                verifyListener.onResult(resultCode, data == null ? null : data.getStringExtra("error"));
            }
            return;
        }
        if (requestCode != loginRequestCode) {
            return;
        }
        // One result per login: the activity and the callback are not kept past it.
        Activity activity = loginActivity;
        StatusCallback callback = statusCallback;
        loginActivity = null;
        statusCallback = null;
        String openId = data == null ? null : data.getStringExtra(MobileActivity.BUNDLE_OPEN_ID);
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(openId)) {
            SpipeData spipeData = SpipeData.instance();
            spipeData.loadData(context, openId);
            PayAccount.getInstance().setAccessToken(spipeData.getAccessToken());
            long userId = data.getLongExtra(MobileActivity.BUNDLE_UID, spipeData.getUserId());
            int userType = data.getIntExtra(MobileActivity.BUNDLE_UID_TYPE, spipeData.getUidType());
            // SpipeData has no getter for the expiry, so it is read from the user's own file.
            long expiresIn = spipeData.getSharedPreferences(context, spipeData.getOpenId(), SpipeData.SETTING_SP)
                    .getLong("expired_in", 0L);
            if (callback != null) {
                callback.onSuccess(spipeData.getAccessToken(), expiresIn, String.valueOf(userId), userType);
            }
            onLoginSuccess(activity);
        } else {
            String error = data == null ? null : data.getStringExtra("error");
            if (TextUtils.isEmpty(error)) {
                error = resultCode == RESULT_LOGIN_ERROR ? "登录失败" : "用户取消登录";
            }
            if (callback != null) {
                callback.onException(new Exception(error));
            }
        }
    }
}
