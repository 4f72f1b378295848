package com.ss.union.login.sdk.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.response.CommonResponse;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.login.sdk.dialog.CaptchaDialog;

/**
 * Phone number + SMS code login. "获取验证码" asks for a code and then counts down 60 s; a
 * captcha demand of the server is answered through CaptchaDialog, and the code is requested again
 * with the typed text. The login reply goes to the base class, which ends the flow.
 */
public class MobileLoginFlow extends BaseLoginActivity {

    /** The device's own number, set by MobileActivity before the flow is created. */
    public static String localMobile;

    private static final int COUNT_DOWN_SECONDS = 60;

    protected TextView titleText;
    private EditText mobileInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    protected TextView submitButton;
    private TextView errorText;

    /** The number of the code request waiting for its reply, else null. */
    private String pendingMobile;
    private CaptchaDialog captchaDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "mobile_login_flow"), container, false);
        titleText = view.findViewById(ResourcesId.inst().getId("id", "flow_title"));
        mobileInput = view.findViewById(ResourcesId.inst().getId("id", "flow_mobile_input"));
        codeInput = view.findViewById(ResourcesId.inst().getId("id", "flow_code_input"));
        sendCodeButton = view.findViewById(ResourcesId.inst().getId("id", "flow_send_code"));
        submitButton = view.findViewById(ResourcesId.inst().getId("id", "flow_submit"));
        errorText = view.findViewById(ResourcesId.inst().getId("id", "flow_error"));
        if (!TextUtils.isEmpty(localMobile)) {
            mobileInput.setText(localMobile);
        }
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = getMobile();
                if (mobile == null) {
                    return;
                }
                requestCode(mobile, null);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = getMobile();
                if (mobile == null || isLoading()) {
                    return;
                }
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    showInlineError(getString(ResourcesId.inst().getId("string", "mobile_login_code_empty")));
                    return;
                }
                showInlineError(null);
                showLoading();
                submit(mobile, code);
            }
        });
        return view;
    }

    /** The typed number, or null (with a message) when it is not 11 digits. */
    private String getMobile() {
        String mobile = mobileInput.getText().toString().trim();
        if (!mobile.matches("\\d{11}")) {
            showInlineError(getString(ResourcesId.inst().getId("string", "mobile_login_mobile_error")));
            return null;
        }
        return mobile;
    }

    private void requestCode(String mobile, String captcha) {
        showInlineError(null);
        pendingMobile = mobile;
        sendCodeButton.setEnabled(false);
        loginApi.sendSmsCode(handler, mobile, captcha);
    }

    /** Sends the number and code; the reply comes back to handleMsg. */
    protected void submit(String mobile, String code) {
        loginApi.mobileLogin(handler, mobile, code);
    }

    /** Shows a message under the form; null hides it. */
    protected void showInlineError(String message) {
        if (errorText == null) {
            return;
        }
        errorText.setText(message);
        errorText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void handleMsg(Message msg) {
        if (getActivity() == null) {
            return;
        }
        // A CommonResponse while a code request is pending is that request's reply.
        if (msg.obj instanceof CommonResponse && pendingMobile != null) {
            String mobile = pendingMobile;
            pendingMobile = null;
            CommonResponse data = (CommonResponse) msg.obj;
            if (msg.what == LoginApi.MSG_SUCCESS) {
                dismissCaptcha();
                startCountDown(mobile, COUNT_DOWN_SECONDS);
                return;
            }
            sendCodeButton.setEnabled(true);
            if (!TextUtils.isEmpty(data.captcha)) {
                showCaptcha(mobile, data);
                return;
            }
            super.handleMsg(msg);
            return;
        }
        if (msg.what != LoginApi.MSG_SUCCESS && msg.obj instanceof LoginResponse) {
            // A refused login (e.g. a wrong code) is shown with the server's message.
            hideLoading();
            LoginResponse data = (LoginResponse) msg.obj;
            eventTracker.onEvent(getActivity(), "login_fail", "tel_login_fail");
            showInlineError(TextUtils.isEmpty(data.errorMessage) ? "errorCode:" + data.errorCode : data.errorMessage);
            return;
        }
        super.handleMsg(msg);
    }

    @Override
    protected void onEvent(String tag, int type) {
        if ("login_success".equals(tag) && getActivity() != null) {
            eventTracker.onEvent(getActivity(), "login_success", "tel_login_success");
        }
    }

    /**
     * Shows the captcha, or the new one in the dialog already open; the typed text is sent with a
     * new code request for the same number.
     */
    private void showCaptcha(final String mobile, CommonResponse data) {
        if (captchaDialog != null && captchaDialog.isAdded()) {
            // A wrong or refreshed captcha: the new image replaces the old one.
            UIUtils.displayToast(getActivity(), data.errorMessage);
            captchaDialog.loadCaptcha(data.captcha, data.errorMessage);
            return;
        }
        captchaDialog = CaptchaDialog.newInstance(data.captcha, 0, new CaptchaDialog.CaptchaListener() {
            @Override
            public void onSubmit(String captcha, int requestCode) {
                requestCode(mobile, captcha);
            }

            @Override
            public void onRefresh() {
                requestCode(mobile, null);
            }
        });
        captchaDialog.show(getChildFragmentManager(), "captcha");
    }

    private void dismissCaptcha() {
        if (captchaDialog != null && captchaDialog.isAdded()) {
            captchaDialog.dismissAllowingStateLoss();
        }
        captchaDialog = null;
    }

    @Override
    protected void onCountDown(String mobile, int countDown) {
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(getString(ResourcesId.inst().getId("string", "mobile_login_resend"), countDown));
        }
    }

    @Override
    protected void onCountDownFinish() {
        if (sendCodeButton != null) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(ResourcesId.inst().getId("string", "mobile_login_send_code"));
        }
    }
}
