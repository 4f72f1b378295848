package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.app.Countdown;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.response.CommonResponse;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.sdk.article.base.util.AppUtils;

/**
 * Base of every screen shown in MobileActivity. Replies of loginApi come back through handler
 * (what 10 success, anything else failure) to handleMsg, on the main thread.
 */
public class BaseLoginActivity extends Fragment implements WeakHandler.IHandler, ViewTreeObserver.OnGlobalLayoutListener {

    /** Bound to the main looper, so replies posted from network threads arrive on the UI thread. */
    protected WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /** Created in onCreate. */
    protected LoginApi loginApi;
    protected EventTracker eventTracker = new EventTracker("SDK_GAME");
    protected View problemView;

    private boolean loading;
    private Countdown countdown;
    private String countdownMobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginApi = new LoginApi(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countdown != null) {
            countdown.cancel();
        }
    }

    /**
     * A LoginResponse success saves the user in SpipeData and ends MobileActivity with RESULT_OK
     * and the ids. A CommonResponse failure is shown as a toast. Other messages are ignored.
     */
    @Override
    public void handleMsg(Message msg) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (msg.what == LoginApi.MSG_SUCCESS) {
            if (msg.obj instanceof LoginResponse) {
                hideLoading();
                LoginResponse data = (LoginResponse) msg.obj;
                SpipeData.instance().onUserInfoRefreshed(Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, data.userInfo), false);
                SpipeData.instance().saveHasLoginUser(activity.getApplicationContext(), data.openId);
                onEvent("login_success", 0);
                finishWithLogin(data.loginId, data.userId, data.userType, data.openId);
            }
        } else if (msg.obj instanceof CommonResponse) {
            hideLoading();
            CommonResponse data = (CommonResponse) msg.obj;
            showError(data.errorCode, data.errorMessage);
            onReset();
        }
    }

    /** Ends MobileActivity with RESULT_OK and the login ids, the result AutoLoginFragment gives. */
    protected void finishWithLogin(String loginId, long userId, int userType, String openId) {
        Intent intent = new Intent();
        intent.putExtra("login_id", loginId)
                .putExtra("user_id", userId)
                .putExtra("user_type", userType)
                .putExtra("open_id", openId);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Toasts "errorCode:N message"; an empty message is replaced by the text for the code.
     */
    private void showError(int code, String message) {
        if (TextUtils.isEmpty(message)) {
            message = getResources().getString(AppUtils.getErrorMessageRes(code));
        }
        message = "errorCode:" + code + " " + message;
        UIUtils.displayToast(getActivity(), message);
        onMessageShown(message, code);
    }

    /** Options of a plain page: no name, code -1, disabled. */
    protected MobileActivity.Options defaultOptions() {
        return new MobileActivity.Options();
    }

    protected MobileActivity.Options getOptions() {
        return defaultOptions();
    }

    /** The options that style this page; null for none. */
    protected MobileActivity.Options getPageStyle() {
        return getOptions();
    }

    /** The part of the page kept above the soft keyboard (see onGlobalLayout). */
    protected ViewGroup getContentContainer() {
        View view = getView();
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    /**
     * Registered by a page on its content container: when the soft keyboard covers the bottom of
     * the container, the container is moved up by the covered height, and back when it is gone.
     */
    @Override
    public void onGlobalLayout() {
        ViewGroup container = getContentContainer();
        if (container == null || !isViewValid()) {
            return;
        }
        Rect visible = new Rect();
        container.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        container.getLocationOnScreen(location);
        int bottom = location[1] - (int) container.getTranslationY() + container.getHeight();
        int covered = bottom - visible.bottom;
        container.setTranslationY(covered > 0 ? -covered : 0);
    }

    /** Replaces this page with the given one in MobileActivity. */
    protected void navigateTo(Fragment fragment) {
        if (getActivity() instanceof MobileActivity) {
            ((MobileActivity) getActivity()).showFragmentWithBackStack(fragment, false);
        }
    }

    /** Replaces this page with the given one (from FragmentFactory). */
    protected void switchFragment(Fragment fragment) {
        navigateTo(fragment);
    }

    /** 13812341234 -> 138****1234; shorter values than 7 characters are returned unchanged. */
    protected String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    /** Shows MobileActivity's progress view. */
    protected void showLoading() {
        loading = true;
        setProgressVisible(View.VISIBLE);
    }

    protected void hideLoading() {
        loading = false;
        setProgressVisible(View.GONE);
    }

    /** True between showLoading and hideLoading. */
    protected boolean isLoading() {
        return loading;
    }

    private void setProgressVisible(int visibility) {
        if (getActivity() == null) {
            return;
        }
        View progress = getActivity().findViewById(ResourcesId.inst().getId("id", "progress_view"));
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }

    /**
     * Starts (or restarts) the SMS countdown for mobile: onCountDown every second while time is
     * left, then onCountDownFinish.
     */
    protected void startCountDown(String mobile, int seconds) {
        countdownMobile = mobile;
        if (countdown == null) {
            countdown = new Countdown(System.currentTimeMillis(), seconds, new Countdown.Listener() {
                @Override
                public void onTick(long count) {
                    if (count > 0) {
                        onCountDown(countdownMobile, (int) count);
                    } else {
                        onCountDownFinish();
                    }
                }
            });
        }
        countdown.restart(System.currentTimeMillis(), seconds);
    }

    /** Each second of the SMS countdown, with the seconds left. */
    protected void onCountDown(String mobile, int countDown) {
    }

    /** The SMS countdown has run out: a new code may be requested. */
    protected void onCountDownFinish() {
    }

    /** A page event; handleMsg reports login_success with 0. */
    protected void onEvent(String tag, int type) {
    }

    /** After a failed request: the page returns to its input state. */
    protected void onReset() {
    }

    /** After a message was shown to the user, with its error code. */
    protected void onMessageShown(String message, int errorCode) {
    }

    /** True while the page is attached and has its view. */
    protected boolean isViewValid() {
        return isAdded() && !isDetached() && getView() != null;
    }
}
