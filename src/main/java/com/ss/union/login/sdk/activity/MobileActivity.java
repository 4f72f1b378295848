/*
 * Hosts the SDK's login, binding, identity-verification, account-switch and announcement screens
 * as fragments swapped into one container, choosing the screen from an integer flow type passed in
 * the launching intent. On start it requests the phone-state, SMS and storage permissions; once
 * nothing is missing, or phone state is granted, it shows the flow's fragment right away if a
 * config value is already cached, or registers as a config listener and shows a progress view
 * until onConfigRefresh arrives. If phone state is refused, a non-cancelable dialog lets the user
 * retry, open system settings (answered in onActivityResult) or quit with result code 1000 and an
 * "error" extra. The static launch methods build the intent through ActivityRouter with the flow
 * type extra and a caller-chosen request code.
 */
package com.ss.union.login.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ContactsUtil;
import com.ss.union.gamecommon.util.FactoryPermissionUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.login.sdk.bind.BindFlow;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.ActivityRouter;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.login.sdk.fragment2.IdentityVerifyActivity;
import com.ss.union.login.sdk.fragment.AnnounceFragment;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.BindTelTipsFragment;
import com.ss.union.login.sdk.fragment.ChangeUserFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.MobileLoginFlow;
import com.ss.union.login.sdk.fragment.SmsCodeFlow;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.article.base.helper.DownloadHelper;
import com.ss.union.sdk.common.report.EventReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MobileActivity extends BaseActivity implements ArticleHost.ConfigListener {
    public static final String BUNDLE_FLOW_TYPE = "flow_type";
    public static final String BUNDLE_MOBILE = "mobile";
    public static final String BUNDLE_ACCESS_TOKEN = "access_token";
    public static final String BUNDLE_OPEN_ID = "open_id";
    public static final String BUNDLE_UID = "user_id";
    public static final String BUNDLE_REAL_TOKEN = "login_id";
    public static final String BUNDLE_UID_TYPE = "user_type";
    public static final String BUNDLE_EXPIRES_IN = "expires_in";
    public static final String BUNDLE_CAPTCHA_DATA = "captcha_data";
    public static final String BUNDLE_CAPTCHA_SCENARIO = "captcha_scenario";
    public static final String BUNDLE_ANNOUNCE_KEY = "announces";
    public static final String TAG = MobileActivity.class.getSimpleName();
    /**
     * Flow types are read from the "flow_type" extra and dispatched in showFlow; any value without
     * a case there, such as 15, finishes the activity with RESULT_OK.
     */
    public static final int FLOW_LOGIN = 2;
    public static final int FLOW_BIND = 4;
    public static final int FLOW_CERTIFICATION = 8;
    public static final int FLOW_LOGIN_SMS_CODE = 9;
    public static final int FLOW_LOGIN_SELECT_CODE = 10;
    public static final int FLOW_LOGIN_AUTO_CODE = 11;
    public static final int FLOW_LOGIN_CHANGE_ACCOUNT = 12;
    public static final int FLOW__VISITOR_BIND_TIPS = 13;
    public static final int FLOW__ANNOUNCE__CODE = 14;
    public static final int REQUEST_WX_PAY_CODE = 15;
    public static final int FLOW_SCREEN_RECORD = 16;
    /**
     * Shares the value 16 with FLOW_SCREEN_RECORD, but one is a request code for onActivityResult
     * and the other a flow type extra, so they are never compared against each other.
     */
    public static final int REQUEST_CODE_PERMISSION_MANAGER = 16;
    public static final int REQUEST_CODE_PERMISSIONS = 1;
    public static final String VISITOR_LOGIN_MOBILE = "游客账号";
    public static final String LOGIN_REQUEST_FROM = "from";
    public static final String TOKEN_EXPIRED_TO_LOGIN = "token_expired";
    /**
     * 背景是否透明.
     */
    public final static String KEY_IS_BG_TRANSPARENT = "bg_transparent";

    /**
     * Looked up in init before requestPermissions runs, because that call can reach startFlow
     * synchronously, and startFlow makes this view visible while the config loads.
     */
    private View progressView;

    Options optionsFirst = new Options();
    Options optionsSecond = new Options();
    Options optionsThird = new Options();
    /**
     * Held weakly so onDestroy can dismiss the permission dialog if it still exists, without this
     * field keeping the dialog alive.
     */
    private WeakReference<AlertDialog> dialogRef;

    /**
     * Overwritten in init from the intent; it is never re-read afterwards, so config callbacks and
     * permission results all show the flow chosen at launch.
     */
    private int flowType = FLOW_LOGIN;


    /**
     * Records the show and button-click events of the permission-refusal dialog under the
     * "SDK_GAME" category.
     */
    EventLogger eventLogger = new EventLogger("SDK_GAME");

    public static class Options {
        public String name = "";
        public int code = -1;
        public long timestamp = 0;
        boolean enabled = false;
        public String label = "";
    }


    @Override
    public void init() {
        super.init();
        Log.e(TAG, "init: 执行初始化");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        progressView = findViewById(ResourcesId.inst().getId("id", "progress_view"));
        // The literal key matches BUNDLE_FLOW_TYPE, which the launch helpers write; a missing
        // extra falls back to the phone-number login flow.
        flowType = getIntent().getIntExtra("flow_type", FLOW_LOGIN);
        // Must come after flowType is set, since when every permission is already held this call
        // goes straight on to startFlow(flowType).
        requestPermissions();
        if (getIntent().getBooleanExtra(KEY_IS_BG_TRANSPARENT, false)) {
            getWindow().setBackgroundDrawableResource(ResourcesId.inst().getId("color", "transparent"));
        }
    }

    /**
     * Shows the flow at once when a config value is cached; otherwise it waits for the config, and
     * onConfigRefresh finishes the job by hiding the progress view, showing the flow and
     * unregistering this listener.
     */
    private void startFlow(int flowType) {
        if (!StringUtils.isEmpty(EventReporter.getConfigValue())) {
            showFlow(flowType);
        } else {
            ArticleHost.getInstance().addConfigListener(this);
            ArticleHost.getInstance().requestConfig(MobileActivity.this);
            if (progressView != null) progressView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Default entry point: opens the login-method selection screen (flow 10).
     */
    public static void launchFlow(Activity activity, int requestCode) {
        launchFlowOfType(activity, requestCode, FLOW_LOGIN_SELECT_CODE);
    }

    /**
     * The announcements travel as a parcelable list extra under BUNDLE_ANNOUNCE_KEY and are read
     * back in showFlow, which starts AnnounceFragment at index 0.
     */
    public static void launchAnnounceFlow(Activity activity, int requestCode, ArrayList<AnnounceInfo> announceInfos) {
        launchFlowWithAnnounces(activity, requestCode, FLOW__ANNOUNCE__CODE, announceInfos);
    }

    private static void launchFlowOfType(Activity activity, int requestCode, int flow) {
        ActivityRouter.FlowIntentBuilder.with(activity)
                .setClass(MobileActivity.class)
                .putExtra(BUNDLE_FLOW_TYPE, flow)
                .setRequestCode(requestCode)
                .jump();
    }

    private static void launchFlowWithAnnounces(Activity activity, int requestCode, int flow, ArrayList<AnnounceInfo> announceInfos) {
        ActivityRouter.FlowIntentBuilder.with(activity)
                .setClass(MobileActivity.class)
                .putExtra(BUNDLE_FLOW_TYPE, flow)
                .putExtra(BUNDLE_ANNOUNCE_KEY, announceInfos)
                .setRequestCode(requestCode)
                .jump();
    }


    /**
     * Maps the flow type to a fragment and puts it in the container; the screen-record flow
     * returns without showing anything, and unknown types finish the activity with RESULT_OK.
     */
    private void showFlow(int flowType) {
        String localMobile = "";
        // Reading the device number can fail, for example when phone state is not granted; any
        // Throwable is swallowed so the flow still opens with an empty number.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            localMobile = telephonyManager == null ? "" : ContactsUtil.getLocalMobile(telephonyManager);
        } catch (Throwable e) {

        }
        BaseLoginActivity fragment = null;
        String mobile = localMobile;
        switch (flowType) {
            case FLOW_LOGIN:
                // The number is handed over through a static field rather than fragment arguments,
                // so these login-related fragments can read it to prefill the phone input.
                MobileLoginFlow.localMobile = mobile;
                fragment = new MobileLoginFlow();
                break;
            case FLOW_BIND:
                fragment = new BindFlow();
                break;
            case FLOW_CERTIFICATION:
                fragment = new IdentityVerifyActivity();
                break;
            case FLOW_LOGIN_SMS_CODE:
                MobileLoginFlow.localMobile = mobile;
                fragment = new SmsCodeFlow();
                break;
            case FLOW_LOGIN_SELECT_CODE:
                fragment = new LoginSelectFragment();
                break;
            case FLOW_LOGIN_AUTO_CODE:
                fragment = new AutoLoginFragment();
                break;
            case FLOW_LOGIN_CHANGE_ACCOUNT:
                MobileLoginFlow.localMobile = mobile;
                // With no stored user IDs there is nothing to switch between, so the selection
                // screen is shown instead of the account list.
                if (SpipeData.instance().getUserIDs().isEmpty()) {
                    fragment = new LoginSelectFragment();
                } else {
                    fragment = new ChangeUserFragment();
                }
                break;
            case FLOW__VISITOR_BIND_TIPS:
                MobileLoginFlow.localMobile = mobile;
                fragment = new BindTelTipsFragment();
                break;
            case FLOW__ANNOUNCE__CODE:
                fragment = AnnounceFragment.newInstance(getIntent().getParcelableArrayListExtra(BUNDLE_ANNOUNCE_KEY), 0);
                break;
            // The activity stays open with an empty container; no result is set and it does not
            // finish.
            case FLOW_SCREEN_RECORD:
                //暂时不做处理
                return;
            default:
                setResult(RESULT_OK);
                finish();
                return;
        }
        showFragment(fragment);
    }


    public void showFragment(Fragment fragment) {
        showFragmentWithBackStack(fragment, false);
    }

    /**
     * With backStack false it always replaces the container content; with backStack true and at
     * least one back-stack entry it pops instead, ignoring the passed fragment. For example, (f,
     * true) with two entries pops one and never shows f.
     */
    public void showFragmentWithBackStack(Fragment fragment, boolean backStack) {
        // The first fragment is placed without slide animations; later replacements animate in
        // from the right.
        if (getSupportFragmentManager().getFragments() == null) {
            getSupportFragmentManager().beginTransaction().replace(ResourcesId.inst().getId("id", "fragment_container"), fragment, fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
        } else {
            if (!backStack || getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(ResourcesId.inst().getId("anim", "slide_in_right"),
                        ResourcesId.inst().getId("anim", "slide_out_left"),
                        ResourcesId.inst().getId("anim", "slide_in_left"),
                        ResourcesId.inst().getId("anim", "slide_out_right"));
                fragmentTransaction.replace(ResourcesId.inst().getId("id", "fragment_container"), fragment, fragment.getClass().getSimpleName());
                // Committing allowing state loss lets this run from asynchronous callbacks such as
                // onConfigRefresh, even after the activity state has been saved; replace is not
                // added to the back stack here.
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                popFragment();
            }
        }
    }

    /**
     * Called by ArticleHost once the config arrives after startFlow or the permission result
     * registered this activity as a listener.
     */
    @Override
    public void onConfigRefresh() {
        Log.e(TAG, "onConfigRefresh: MobileActivity ");
        // Any exception while showing the flow is swallowed, which also skips removing the
        // listener; onDestroy removes it in any case.
        try {
            if (progressView != null) progressView.setVisibility(View.GONE);
            showFlow(flowType);
            ArticleHost.getInstance().removeConfigListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayoutId() {
        return ResourcesId.inst().getId("layout", "mobile_activity");
    }

    /**
     * Back-stack entries are never added by showFragmentWithBackStack itself, so this only undoes
     * transactions that other code put on the back stack.
     */
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Runs when the user comes back from the settings screen opened by the refusal dialog; only
     * the phone-state permission decides whether the flow starts or the activity quits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PERMISSION_MANAGER) {
            //授权了 则
            if (DownloadHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {

                Log.e(TAG, "onActivityResult: 已经获取了权限");
                //继续同步和异步
                startFlow(flowType);
            } else {
                Log.e(TAG, "onActivityResult: 拒绝获取了权限");
                notifyPermissionDenied();
            }
        }
    }


    /**
     * Fragments get the first chance to consume Back through BackHandlerHelper; otherwise a
     * non-empty back stack is popped as usual and an empty one closes the activity with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (BackHandlerHelper.handleBackPress(this))
            return;


        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_OK);
            ActivityRouter.finishActivity(this, true, true);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "MobileActivity onDestroy: ");
        // Stops ArticleHost from calling onConfigRefresh on a destroyed activity if the config
        // arrives late.
        ArticleHost.getInstance().removeConfigListener(this);
        // Dismissing the dialog here keeps the window from outliving the activity that owns it.
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
            dialogRef = null;
        }

    }

    /**
     * Only logs; the new intent's flow type is not applied, so a relaunch reaching this instance
     * keeps showing the current screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "onNewIntent: ");

    }


    /**
     * Opens the account switch list, or the login selection when no accounts are stored (see
     * showFlow).
     */
    public static void launchChangeAccount(Activity activity, int requestCode) {
        launchFlowOfType(activity, requestCode, FLOW_LOGIN_CHANGE_ACCOUNT);
    }

    public static void launchAutoCode(Activity activity, int requestCode) {
        launchFlowOfType(activity, requestCode, FLOW_LOGIN_AUTO_CODE);
    }

    public static void launchCertification(Activity activity, int requestCode) {
        launchFlowOfType(activity, requestCode, FLOW_CERTIFICATION);
    }

    /**
     * 1 处理做动态权限问题
     */

    private void notifyPermissionDenied() {

        // Returns result code 1000 with the message under "error" so the caller's onActivityResult
        // can tell a permission refusal from the RESULT_OK used by Back and unknown flows.
        Intent intent = new Intent();
        intent.putExtra("error", "用户需要申请权限后重新进入游戏");
        setResult(1000, intent);
        finish();
    }

    /**
     * 需要申请的权限
     */

    private void requestPermissions() {
        // Collects only the permissions still missing; if none are missing no system prompt
        // appears and the flow starts directly.
        List<String> needPermissions = new ArrayList<>();
        if (!DownloadHelper.hasPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
            needPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!DownloadHelper.hasPermission(getApplicationContext(), Manifest.permission.READ_SMS)) {
            needPermissions.add(Manifest.permission.READ_SMS);
        }

        if (!DownloadHelper.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Denying SMS or storage alone does not stop the flow; onRequestPermissionsResult checks
        // only phone state.
        if (!needPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]), REQUEST_CODE_PERMISSIONS);
        } else {
            //开始做流程
            startFlow(flowType);

        }
    }


    /**
     * The individual grantResults are not inspected; the phone-state permission is re-checked
     * directly. An empty array, as when the request is interrupted, does nothing and leaves the
     * screen blank.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                if (grantResults.length > 0) {
                    // A refusal logs the dialog-shown event and then shows one of two
                    // non-cancelable dialogs, so the user must choose an action.
                    if (!DownloadHelper.hasPermission(MobileActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        //授权结果埋点
                        GameSdk.getInstance().sendEvent("SDK_GAME", "authority_refuse_window", 0L, 0L, true, null);
                        eventLogger.logEvent(MobileActivity.this, "authority_refuse_window", "window_show");
                        AlertDialog dialog;
                        //上次被拒绝过了，这次就提示设置了
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(MobileActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            dialog = new AlertDialog.Builder(MobileActivity.this).setTitle("获取设备权限")
                                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The settings screen reports back with
                                            // REQUEST_CODE_PERMISSION_MANAGER, where
                                            // onActivityResult re-checks phone state.
                                            FactoryPermissionUtils.openSettingActivity(MobileActivity.this, REQUEST_CODE_PERMISSION_MANAGER);
                                            eventLogger.logEvent(MobileActivity.this, "authority_refuse_window", "refuse_set_btn_click");
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            eventLogger.logEvent(MobileActivity.this, "authority_refuse_window", "refuse_close_btn_click");
                                            notifyPermissionDenied();
                                        }
                                    }).setCancelable(false)
                                    .setMessage("为了能够唯一识别一个游戏用户,我们需要获取设备特征号的权限;否则,你将无法正常使用登录功能")
                                    .create();
                            // Stored before show() so onDestroy can dismiss whichever dialog is on
                            // screen.
                            dialogRef = new WeakReference<>(dialog);
                        } else {
                            dialog = new AlertDialog.Builder(MobileActivity.this).setTitle("获取设备权限")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Re-checks all three permissions and prompts again
                                            // for those still missing, which may lead back into
                                            // this method.
                                            requestPermissions();
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            notifyPermissionDenied();
                                        }
                                    }).setCancelable(false)
                                    .setMessage("为了能够唯一识别一个游戏用户,我们需要获取设备特征号的权限;否则,你将无法正常使用登录功能")
                                    .create();
                            dialogRef = new WeakReference<>(dialog);
                        }
                        dialog.show();
                    } else {
                        //同意以后 配置如果还未获取到，继续试图获取配置===》
                        if (!StringUtils.isEmpty(EventReporter.getConfigValue())) {
                            Log.e(TAG, "onRequestPermissionsResult: 同步");
                            showFlow(flowType);
                        } else {
                            Log.e(TAG, "onRequestPermissionsResult: 异步 ");
                            ArticleHost.getInstance().addConfigListener(this);
                            SdkInitHelper.requestConfig(getApplicationContext());
                            if (progressView != null) progressView.setVisibility(View.VISIBLE);
                        }

                    }
                }

                break;
        }

    }

}
