/*
 * Offers three ways to log in, each gated by the user-agreement checkbox: SMS code (type 0), guest
 * (type 1) and TTOpenApi authorization (type 2). The SMS path just switches to SmsCodeFlow. The
 * guest path is a chain of server calls whose replies all arrive in handleMsg: queryDeviceBind,
 * then createVisitor, then login. After that chain, the user record is refreshed in SpipeData and
 * BindTelTipsFragment is shown. The authorization path registers DouyinResultReceiver, waits for a
 * local broadcast carrying an auth code, logs in with it, and leaves the successful reply to the
 * base class.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.ToastUtil3;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentFactory;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.response.CommonResponse;
import com.ss.union.login.sdk.app.response.DeviceBindResponse;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.login.sdk.app.response.VisitorResponse;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.sdk.ResourceHelper;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.util.AppUtils;
import com.ss.union.sdk.common.report.EventReporter;

public class LoginSelectFragment extends BaseLoginActivity implements BackHandlerHelper.FragmentBackHandler {

    private TextView visitorLoginTv;

    private LinearLayout mobileLoginLayout;

    private LinearLayout douyinLoginLayout;

    private CheckBox userAgreeCheckBox;

    private TextView userAgreeTv;

    /**
     * startLogin sets this only after the agreement check passes. handleMsg reads it to route
     * type-2 successes to the base class and to pick failure labels.
     */
    private int loginType;

    /**
     * Created by the VisitorResponse step and completed by the LoginResponse step, so it is set
     * only along the guest path.
     */
    BindResult userInfo;
    TTOpenApi openApi;
    /**
     * Created once in onCreate and reused for each registration. It is unregistered after each
     * broadcast it handles and again in onDestroy.
     */
    DouyinResultReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openApi = TTOpenApiFactory.create(getActivity());
        receiver = new DouyinResultReceiver();
        eventTracker.onEvent(getActivity(), "init_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "mobile_login_select_fragment"), container, false);
        visitorLoginTv = view.findViewById(ResourcesId.inst().getId("id", "visitor_login_tv"));
        userAgreeTv = view.findViewById(ResourcesId.inst().getId("id", "tv_user_agree"));
        mobileLoginLayout = view.findViewById(ResourcesId.inst().getId("id", "mobile_login_rl"));
        douyinLoginLayout = view.findViewById(ResourcesId.inst().getId("id", "dou_yin_login_ll"));
        userAgreeCheckBox = view.findViewById(ResourcesId.inst().getId("id", "iv_user_agree"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        visitorLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(),"init_window", "guest_login_btn_click");
                startLogin(1);
            }
        });

        mobileLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(),"init_window", "tel_login_btn_click");
                startLogin(0);
            }
        });

        douyinLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(),"init_window", "douyin_login_btn_click");
                startLogin(2);
            }
        });
        userAgreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user agreement in BrowserActivity with extras for an animated,
                // swipeable page titled from user_agreement_title. The slide transition is applied
                // right after startActivity.
                Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
                browserIntent.setData(Uri.parse("http://agreement.example/user_agreement/?hideAll=1"));
                browserIntent.putExtra("use_anim", true);
                browserIntent.putExtra("use_swipe", true);
                browserIntent.putExtra("title", getString(ResourceHelper.getStringId("user_agreement_title")));
                startActivity(browserIntent);
                getActivity().overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_right"),
                        ResourcesId.inst().getId("anim", "slide_out_left"));
            }
        });
    }

    private void startLogin(int type) {
        // A layout without the checkbox skips the gate. With the box unchecked, a toast is shown
        // and loginType keeps its previous value.
        if (userAgreeCheckBox != null && !userAgreeCheckBox.isChecked()) {
            ToastUtil3.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(ResourcesId.inst().getId("string", "user_agreement_deny")));
            return;
        }

        // Stored before dispatch because handleMsg interprets this attempt's replies by it.
        loginType = type;
        switch (type) {
            case 0://手机
                switchFragment(FragmentFactory.create(SmsCodeFlow.class).build());
                break;
            case 2://抖音
                loginWithDouyin();
                break;
            case 1://游客
                // Loading stays shown across the whole guest chain. It is hidden by every failure,
                // by the already-bound case and by the final login reply.
                showLoading();
                loginApi.queryDeviceBind(handler);
                break;
            default:
        }
    }

    @Override
    protected void onCountDownFinish() {}

    @Override
    protected void onCountDown(String mobile, int countDown) {}

    @Override
    protected MobileActivity.Options getOptions() {
        return defaultOptions();
    }

    /**
     * LoginApi.MSG_SUCCESS marks success and any other value marks failure. Returns early once detached,
     * since every branch needs the activity.
     */
    @Override
    public void handleMsg(Message msg) {
        if (getActivity() == null)
            return;
        if (msg.what != LoginApi.MSG_SUCCESS) {
            hideLoading();
            // Checked first, so any reply object that is a CommonResponse gets the base class's
            // error handling instead of the cases below.
            if (msg.obj instanceof CommonResponse) {
                super.handleMsg(msg);
                return;
            }
            // A device-bind failure shows the server message, or a generic fallback when it is
            // empty, and stays on this screen. Visitor and login failures instead reload a fresh
            // LoginSelectFragment.
            if (msg.obj instanceof DeviceBindResponse) {
                DeviceBindResponse data = (DeviceBindResponse) msg.obj;
                int code = data.errorCode;
                String errorMessage = data.errorMessage;
                if (!TextUtils.isEmpty(errorMessage)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + code + " " + errorMessage);
                }else {
                    UIUtils.displayToast(getActivity(), "服务器发生点小异常,请稍后重试");
                }
                eventTracker.onEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22, data.errorExtra);
                return;
            }
            if (msg.obj instanceof VisitorResponse) {
                VisitorResponse data = (VisitorResponse) msg.obj;
                int code = data.errorCode;
                String errorMessage = data.errorMessage;
                if (!TextUtils.isEmpty(errorMessage)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + code + " " + errorMessage);
                }
                eventTracker.onEvent(getActivity(), "login_fail", "guest_login_fail", 1L, code, data.errorExtra);
                switchFragment(FragmentFactory.create(LoginSelectFragment.class).build());
                return;
            }
            if (msg.obj instanceof LoginResponse) {
                LoginResponse data = (LoginResponse) msg.obj;
                int code = data.errorCode;
                String desc = data.errorMessage;
                if (!TextUtils.isEmpty(desc)) {
                    UIUtils.displayToast(getActivity(), "errorCode:" + code + " " + desc);
                }
                // Type 2 is labelled as an authorization failure, and any other type counts as a
                // guest failure.
                eventTracker.onEvent(getActivity(), "login_fail", loginType == 2 ? "douyin_login_fail" : "guest_login_fail", 2L, code, data.errorExtra);
                switchFragment(FragmentFactory.create(LoginSelectFragment.class).build());
            }
        } else {
            // Successful replies on the authorization path go entirely to the base class and never
            // enter the guest chain below.
            if (loginType == 2) {
                super.handleMsg(msg);
                return;
            }
            // A device already bound to an account ends the guest path here with a toast.
            // Otherwise a visitor is created, and its reply arrives as a VisitorResponse.
            if (msg.obj instanceof DeviceBindResponse) {
                DeviceBindResponse data = (DeviceBindResponse) msg.obj;
                if (data.hasBound) {
                    eventTracker.onEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22, data.errorExtra);
                    hideLoading();
                    UIUtils.displayToast(getActivity(), "该设备已经被绑定,请使用绑定的账号进行登录");
                    return;
                }
                loginApi.createVisitor(handler);
            }
            if (msg.obj instanceof VisitorResponse) {
                VisitorResponse data = (VisitorResponse) msg.obj;
                userInfo = data.userInfo;
                // Logs the new visitor in with its token and open id; the other arguments are
                // fixed values.
                loginApi.login(handler, 0L, 14, userInfo.token, userInfo.openId, 10, 1);
                return;
            }
            if (msg.obj instanceof LoginResponse) {
                hideLoading();
                LoginResponse data = (LoginResponse) msg.obj;
                // Relies on userInfo from the VisitorResponse step. The login reply overwrites the
                // fields listed, while the token and any field not listed keep their visitor
                // values.
                userInfo.userId = data.userId;
                userInfo.openId = data.openId;
                userInfo.loginId = data.loginId;
                userInfo.mobile = data.mobile;
                userInfo.screenName = data.screenName;
                userInfo.avatarUrl = data.avatarUrl;
                userInfo.description = data.description;
                userInfo.sessionKey = data.sessionKey;
                userInfo.accessToken = data.accessToken;
                userInfo.expiresAt = data.expiresAt;
                onLoginSuccess(data);
            }
        }
    }

    private void onLoginSuccess(LoginResponse data) {
        // The merged userInfo reaches SpipeData as a MSG_USER_INFO_OK message on this fragment's
        // handler.
        Message msg = Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, userInfo);
        SpipeData.instance().onUserInfoRefreshed(msg, false);
        eventTracker.onEvent(getActivity(), "login_success", "guest_login_success");
        // userStatus 0 is reported as 1 and any other status as 0.
        EventReporter.onLogin(getActivity(), data.userStatus == 0 ? 1 : 0);
        // from 10 makes BindTelTipsFragment return the result on back as well as on not now.
        switchFragment(FragmentFactory.create(BindTelTipsFragment.class)
                .put("from", 10)//关闭该界面将结果返回引导登录时启动登录的界面
                .put("login_id", userInfo.loginId)
                .put("user_id", userInfo.userId)
                .put("user_type", data.userType)
                .put("open_id", userInfo.openId)
                .build());
    }

    /**
     * When login is true the request goes through sendAuthLogin, and when false through
     * sendInnerWebAuthRequest. The API's boolean result is returned, but loginWithDouyin ignores
     * it.
     */
    public boolean sendAuthRequest(boolean login) {
        SendAuth.Request request = new SendAuth.Request();
        request.scope = "user_info";
        request.state = "ww";
        request.callerLocalEntry = "com.ss.union.game.sdk.bdopen.BdEntryActivity";
        if (!login) {
            return openApi.sendInnerWebAuthRequest(request);
        } else {
            return openApi.sendAuthLogin(request);
        }
    }

    public void loginWithDouyin() {
        // The receiver is registered before the request is sent, so it is already listening when
        // the outcome broadcast comes back.
        registerDouyinReceiver();
        // The sendAuthLogin route is chosen only when AppUtils reports the app package installed;
        // otherwise the web route is used.
        sendAuthRequest(AppUtils.isAppInstalled(getActivity().getApplicationContext(), "com.ss.android.ugc.aweme", null));
    }

    private void registerDouyinReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("douyin.success");
        intentFilter.addAction("douyin.fail");
        unregisterDouyinReceiver(); // a second tap keeps one registration
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    /**
     * LocalBroadcastManager ignores a receiver that is not registered, so this is harmless before
     * any registration.
     */
    public void unregisterDouyinReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Handles one outcome per registration. A success broadcast with a code starts authCodeLogin,
     * whose reply reaches handleMsg with loginType 2. An empty code is tracked as -11, and a
     * failure broadcast is tracked with its errorCode, which defaults to -1.
     */
    class DouyinResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("douyin.success".equals(action)) {
                String code = data.getStringExtra("code");
                if (TextUtils.isEmpty(code)) {
                    // Returns before unregistering when detached, so in that case only onDestroy
                    // removes the registration.
                    if (getActivity() == null){
                        return;
                    }
                    eventTracker.onEvent(getActivity(), "login_fail", "douyin_login_fail", 2L, -11);
                    //授权失败 ! code is null
                } else {
                    showLoading();
                    loginApi.authCodeLogin(handler, 10, code, 2);
                }
            } else if ("douyin.fail".equals(action)) {
                //授权失败
                int errorCode = data.getIntExtra("errorCode", -1);
                if (getActivity() == null){
                    return;
                }
                eventTracker.onEvent(getActivity(), "login_fail", "douyin_login_fail", 2L, errorCode);
            }
            unregisterDouyinReceiver();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Marks every back press as handled without acting on it.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a registration left by an authorization that never reported back.
        unregisterDouyinReceiver();
    }
}
