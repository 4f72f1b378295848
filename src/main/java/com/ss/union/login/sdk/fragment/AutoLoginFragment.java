/*
 * Shows the account remembered in SpipeData and logs it in again automatically unless the user
 * taps the change control within 1.5 seconds. onCreate reads the open id, mobile and login type
 * once, and onCreateView builds the greeting from them. onActivityCreated wires the tap and posts
 * autoLoginRunnable on the shared handler; the reply to that runnable's call arrives in handleMsg.
 * A tap cancels the pending runnable and moves to ChangeUserFragment or BindFlow. Success finishes
 * the host MobileActivity with RESULT_OK and the user's ids, while failure shows a toast and
 * replaces this screen with LoginSelectFragment.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentFactory;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.response.AutoLoginResponse;
import com.ss.union.login.sdk.bind.BindFlow;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.sdk.article.base.util.AppUtils;

public class AutoLoginFragment extends BaseLoginActivity implements BackHandlerHelper.FragmentBackHandler {
    public static final String TAG = "f";
    BindResult userInfo;
    /**
     * Read from SpipeData. The tracking labels show 0 as an account login, 1 as a guest login and
     * 2 as a third-party authorized login; for any other value no events are tracked and a tap
     * only cancels the auto login.
     */
    int loginType;

    private TextView changeUserTv;

    private String openId;

    /**
     * For non-visitor logins, onCreateView overwrites this with what maskMobile returns, so a
     * later tap hands the masked value to the next fragment.
     */
    private String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openId = SpipeData.instance().getOpenId();
        mobile = SpipeData.instance().getMobile();
        loginType = SpipeData.instance().getLoginType();
        trackWindowShow();
    }

    private void trackWindowShow() {
        String label = null;
        switch (loginType) {
            case 0:
                label = "account_auto_login_window";
                break;
            case 1:
                label = "guest_auto_login_window";
                break;
            case 2:
                label = "douyin_auto_login_window";
                break;
        }

        if (label != null) {
            trackEvent(label, "window_show");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "fragment_auto_login"), container, false);

        changeUserTv = view.findViewById(ResourcesId.inst().getId("id", "auto_change_user_tv"));
        // Type 1 (guest) offers binding instead of switching, and only that type shows the bind
        // tips text.
        changeUserTv.setText(loginType == 1 ? "绑定账号" : "切换账号");

        TextView autoBindTipsTv = view.findViewById(ResourcesId.inst().getId("id", "auto_bind_tips_tv"));
        autoBindTipsTv.setVisibility(loginType == 1 ? View.VISIBLE : View.GONE);

        TextView userNameTv = view.findViewById(ResourcesId.inst().getId("id", "auto_user_tv"));

        String userName;
        // Visitor sessions put the raw mobile into the greeting. Otherwise the greeting shows the
        // screen name if it is set, else a guest placeholder for type 1 or the masked mobile, in
        // the same format string.
        if (SpipeData.instance().isVisitorLogin()) {
            userName = String.format(getActivity().getString(ResourcesId.inst().getId("string", "sdk_login_visitor_auto")), mobile);
        } else {
            mobile = maskMobile(mobile);
            if (TextUtils.isEmpty(SpipeData.instance().getScreenName()))
                userName = loginType == 1 ? "游客账户" : mobile;
            else
                userName = SpipeData.instance().getScreenName();

            userName = String.format(getActivity().getString(ResourcesId.inst().getId("string", "sdk_login_visitor_auto")), userName);
        }
        userNameTv.setText(userName);
        changeUserTv.setSelected(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeUserTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within the 1.5 seconds stops the auto login; once the runnable has run,
                // removing it has no effect.
                handler.removeCallbacks(autoLoginRunnable);
                switch (loginType) {
                    case 0:
                        trackEvent("account_auto_login_window", "change_login_btn_click");
                        switchFragment(FragmentFactory.create(ChangeUserFragment.class)
                                .put("open_id", openId)
                                .put("mobile", mobile)
                                .build());
                        break;
                    case 1:
                        trackEvent("guest_auto_login_window", "change_login_btn_click");
                        switchFragment(FragmentFactory.create(BindFlow.class)
                                .put("open_id", openId).put("mobile", mobile).build());
                        break;
                    case 2:
                        trackEvent("douyin_auto_login_window", "change_login_btn_click");
                        switchFragment(FragmentFactory.create(ChangeUserFragment.class)
                                .put("open_id", openId)
                                .put("mobile", mobile)
                                .build());
                        break;
                }
            }
        });

        // The 1500 ms delay is the window for tapping. The same handler is passed to
        // loginApi.autoLogin, so its reply comes back to handleMsg.
        handler.postDelayed(autoLoginRunnable, 1500);
    }

    private void trackEvent(String name, String event) {
        eventTracker.onEvent(getActivity(), name, event);
    }

    @Override
    protected void onCountDownFinish() {
    }

    @Override
    protected void onCountDown(String mobile, int countDown) {

    }

    @Override
    protected MobileActivity.Options getOptions() {
        return defaultOptions();
    }

    /**
     * Reads the uid type and login id from SpipeData when it runs, not when the fragment is
     * created.
     */
    final Runnable autoLoginRunnable = new Runnable() {
        @Override
        public void run() {
            loginApi.autoLogin(handler, SpipeData.instance().getUidType(), SpipeData.instance().getLogin_id());
        }
    };

    @Override
    public void handleMsg(Message msg) {
        // A reply can arrive after the fragment has left its activity, and every branch needs the
        // activity, so the message is dropped.
        if (getActivity() == null)
            return;
        // LoginApi.MSG_SUCCESS marks success and anything else marks failure. Only
        // AutoLoginResponse objects are handled.
        if (msg.what == LoginApi.MSG_SUCCESS) {
            if (msg.obj instanceof AutoLoginResponse) {
                String label = null;
                switch (loginType) {
                    case 0:
                        label = "accunt_auto_login_success";
                        trackEvent("login_success", label);
                        break;
                    case 1:
                        label = "guest_auto_login_success";
                        trackEvent("login_success", label);
                        break;
                    case 2:
                        label = "douyin_auto_login_success";
                        trackEvent("login_success", label);
                        break;
                }
                //登录成功。。。。。
                userInfo = ((AutoLoginResponse) msg.obj).userInfo;
                SpipeData.instance().saveHasLoginUser(getActivity().getApplicationContext(), userInfo.openId);
                Intent intent = new Intent();
                // login_id comes from SpipeData and the other three extras come from the response.
                // The host must be a MobileActivity, or the casts throw ClassCastException.
                intent.putExtra("login_id", SpipeData.instance().getLogin_id())
                        .putExtra("user_id", userInfo.userId)
                        .putExtra("user_type", userInfo.userType)
                        .putExtra("open_id", userInfo.openId);
                ((MobileActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
                ((MobileActivity) getActivity()).finish();
            }
        } else {
            if (msg.obj instanceof AutoLoginResponse) {
                AutoLoginResponse data = (AutoLoginResponse) msg.obj;
                int code = data.errorCode;
                String desc = data.errorMessage;
                String label = null;
                // Code 1 means an expired login and invalidates the stored session. Other codes
                // show the server message, or the string AppUtils maps the code to when the
                // message is empty.
                if (code == 1) {
                    UIUtils.displayToast(getActivity(), "用户登录已过期,请重新登录");
                    SpipeData.instance().invalidateSession();
                } else {
                    if (!TextUtils.isEmpty(desc))
                        UIUtils.displayToast(getActivity(), "errorCode:" + code + " " + desc);
                    else
                        UIUtils.displayToast(getActivity(), "errorCode:" + code + " " + getResources().getString(AppUtils.getErrorMessageRes(code)));
                }
                switch (loginType) {
                    case 0:
                        label = "accunt_auto_login_fail";
                        break;
                    case 1:
                        label = "guest_auto_login_fail";
                        break;
                    case 2:
                        label = "douyin_auto_login_fail";
                        break;
                }
                eventTracker.onEvent(getActivity(), "login_fail", label, code);
                // Every failure, whatever its code, ends on the login selection screen.
                switchFragment(FragmentFactory.create(LoginSelectFragment.class).build());
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Marks every back press as handled without acting on it, so the pending runnable is not
        // removed.
        return true;
    }
}
