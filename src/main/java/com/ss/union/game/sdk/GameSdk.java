/*
 * Provides the game SDK singleton on top of BaseSdk: login-gated payment, the floating view, the
 * login toast and announcement handling. init first initializes SpipeData and then constructs the
 * instance, which sets up PayAccount, starts the play-time recorder when the config enables it,
 * and registers lifecycle callbacks. After that the display name is loaded from resources. A
 * payment goes through pay, then an optional identity check, then handlePay, which logs the user
 * in first if needed. invokePay hands the order to PayAccount.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.game.sdk.floating2view.FloatingViewManager;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.BaseSdk;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment2.IdentityVerifyActivity;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.sdk.ResourceHelper;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.report.EventReporter;
import com.ss.union.sdk.pay.PayAccount;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏SDK
 */
public class GameSdk extends BaseSdk {

    /**
     * This is the default name. loadSdkName replaces it with the "sdk_name" string resource, and
     * it stays unchanged if that lookup fails.
     */
    private static String sdkName = "GameSdk";

    /**
     * The field is volatile so the double-checked locking in init publishes a fully built
     * instance.
     */
    private static volatile GameSdk instance;

    protected GameSdk(Context context, SdkParamsConfig config) {
        super(context, config);

        // The components start only after the base constructor has finished, and before the
        // lifecycle callbacks are registered.
        initComponents(context, config);

        registerLifecycleCallbacks(context);

    }

    /**
     * This throws IllegalArgumentException until init has run, so init must come first.
     */
    public static GameSdk getInstance() {
        if (instance == null) {
            throw new IllegalArgumentException("GameSdk not init");
        }
        return instance;
    }

    /**
     * A logged-in user pays at once. Otherwise a pay_result event is sent and login starts with
     * request code 2 and the flag true. On success the same order is paid. On failure the callback
     * gets -2 with a localized message, but only when the activity is not null.
     */
    private void handlePay(Activity activity, PayRequestData requestData, SSPayCallback callback,
                           SpipeData spipeData) {
        if (spipeData.isLogin()) {
            invokePay(activity, requestData, callback);
        } else {
            sendEvent("SDK_GAME", "pay_result", 1L, 0L, true, null);
            StatusCallback statusCallback = new StatusCallback() {

                @Override
                public void onSuccess(String data, long expireTime, String userType, int serviceExpire) {
                    invokePay(activity, requestData, callback);
                }

                @Override
                public void onException(Exception e) {
                    if (activity != null) {
                        String message = activity.getResources().getString(ResourcesId.inst().getId("string", "pay_result_login_fail"));
                        if (callback != null) {
                            callback.onPayResult(-2, message);
                        }
                    }
                }
            };
            Log.e("snssdk", "handlePay: " + statusCallback);
            login(activity, 2, statusCallback, true);
        }
    }

    /**
     * Only the first call has any effect; later calls with another config are ignored.
     */
    public static void init(Context context, SdkParamsConfig sdkParamsConfig) {
        if (instance == null) {
            synchronized(GameSdk.class){
                if (instance == null) {
                    SpipeData.init(context);

                    instance = new GameSdk(context, sdkParamsConfig);

                    loadSdkName(context);
                }
            }
        }
    }


    private void initComponents(Context context, SdkParamsConfig sdkParamsConfig) {
        PayAccount.init(context, sdkParamsConfig);

        if (SdkConfig.getInstance().isPlayTimeRecordEnabled()) {
            GamePlayTimeRecorder.start2(context);
        }
    }

    /**
     * This returns true when the identity check has taken over, and the caller must then stop. In
     * the listener, a close when verification is mandatory reports code 2. A close when it is
     * optional, or any other action, goes on to handlePay. The listener is then cleared, so it
     * handles only one result.
     */
    private boolean verifyCardIdBeforePay(final Activity activity, final PayRequestData requestData, final SSPayCallback callback) {
        //支付前进行实名验证
        if (SpipeData.instance().needUserVerifyCardID()) {
            setVerifyListener(new CardVerifyListener() {
                @Override
                public void onResult(int action, String message) {
                    if (action == IdentityVerifyActivity.resultClose) {
                        //实名，中途用户点击了"close"按钮
                        if (SpipeData.instance().needUserMustVerifyCardID()) {
                            if (callback != null) {
                                callback.onPayResult(2, "根据国家相关法律规定,您必须进行实名认证之后才能继续进行支付");
                            }
                        } else {
                            handlePay(activity, requestData, callback, SpipeData.instance());
                        }
                    } else {
                        handlePay(activity, requestData, callback, SpipeData.instance());
                    }
                    setVerifyListener(null);
                }
            });
            // The listener is set before the certification screen launches, so the result always
            // finds it.
            MobileActivity.launchCertification(activity, 8);
            return true;
        }
        return false;
    }

    private void invokePay(Activity activity, PayRequestData requestData, SSPayCallback callback) {
        Log.e("snssdk", "invokePay: setUTAndOpenID");
        PayAccount.getInstance().pay(activity, requestData, callback);
    }

    /**
     * Throwable is caught, so a missing resource leaves the default name.
     */
    private static void loadSdkName(Context context) {
        if (context == null) {
            return;
        }
        try {
            sdkName = context.getResources().getString(ResourceHelper.getStringId("sdk_name"));
        } catch (Throwable throwable) {
        }
    }


    /**
     * On API 13 and below the method returns without registering. The application is taken from
     * the context itself or from its application context.
     */
    private void registerLifecycleCallbacks(Context context) {
        if (Build.VERSION.SDK_INT <= 13) {
            return;
        }
        if (context == null) {
            return;
        }
        Application application = (Application) (context instanceof Application ? context : context.getApplicationContext());
        if (application != null) {
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override public void onActivityStarted(Activity activity) {}

        @Override public void onActivityResumed(Activity activity) {}

        @Override public void onActivityPaused(Activity activity) {}

        @Override public void onActivityStopped(Activity activity) {}

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override public void onActivityDestroyed(Activity activity) {}
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PayAccount gets the first chance at every result. Only a result it does not claim
        // reaches BaseSdk.
        if (!PayAccount.getInstance().handleActivityResult(data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The shown event is reported for any non-null activity, but the floating view appears only
     * for a logged-in user.
     */
    public void showFloatingView(Activity activity) {
        if (activity != null) {
            EventReporter.onActivityShown(activity);
            //login before show floatingView
            if (SpipeData.instance().isLogin()) {
                FloatingViewManager.getInstance().show(activity);
            }
        }
    }

    /**
     * This login passes false for the last flag, while the login inside handlePay passes true.
     */
    void startLogin(Activity activity, int requestCode, StatusCallback callback) {
        super.login(activity, requestCode, callback, false);
    }

    /**
     * spipeData is captured before the check, but the verification path fetches
     * SpipeData.instance() again when its result arrives.
     */
    void pay(Activity activity, PayRequestData requestData, SSPayCallback callback) {
        SpipeData spipeData = SpipeData.instance();
        if (verifyCardIdBeforePay(activity, requestData, callback)) {
            return;
        }
        handlePay(activity, requestData, callback, spipeData);
    }

    @Override
    public String getSdkName() {
        return sdkName;
    }

    /**
     * Unlike show, hiding does not depend on login state.
     */
    public void hideFloatingView(Activity activity) {
        if (activity != null) {
            EventReporter.onActivityHidden(activity);
            FloatingViewManager.getInstance().hide();
        }
    }

    @Override public int getSdkVersion() {
        return 345;
    }


    /**
     * Hiding first and then showing re-attaches the floating view to the given activity.
     */
    void refreshFloatingView(Activity activity) {
        FloatingViewManager.getInstance().hide();
        FloatingViewManager.getInstance().show(activity);
    }

    @Override
    protected ArticleHost createArticleHost() {
        return new SdkConfig(this);
    }


    @Override
    protected void onLoginSuccess(Activity activity) {
        String showname = SpipeData.instance().getScreenName();
        // The toast shows the avatar and screen name. The floating view is then shown without a
        // second login check.
        UIUtils.displayToastWithView(activity, SpipeData.instance().getmAvatarUrl(), showname + ", " + "欢迎进入游戏 ");
        FloatingViewManager.getInstance().show(activity);
    }

    @Override public void updateAnnounce(boolean success, String data) {
        // The listener is removed first, so each registration handles only one announcement
        // update.
        SpipeData.instance().removeAnnounceMentListener(this);
        boolean showAnnounce = false;
        // Announcements are shown only when the request succeeded, the data is not empty and the
        // parsed "data" object holds at least one entry. A failed request, empty data, an empty
        // list or a JSONException all end in onAnnounceSkipped.
        if (success && !TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                ArrayList<AnnounceInfo> announceList = AnnounceInfo.parseAnnounceInfo(jsonObject.getJSONObject("data"));
                if (announceList.size() > 0) {
                    showAnnounce = true;
                    showAnnouncements(announceList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!showAnnounce) {
            onAnnounceSkipped();
        }
    }

}
