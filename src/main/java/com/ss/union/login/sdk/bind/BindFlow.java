package com.ss.union.login.sdk.bind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.UserBindHelper;
import com.ss.union.login.sdk.fragment.MobileLoginFlow;
import com.ss.union.login.sdk.model.BindResult;

/**
 * Binds a phone number to the logged-in account: the same form as MobileLoginFlow, submitted
 * through UserBindHelper. A finished bind ends MobileActivity with the ids the bind returned; back
 * after a login ends it with the login ids from the arguments (each missing one from SpipeData),
 * the result BindTelTipsFragment gives.
 */
public class BindFlow extends MobileLoginFlow implements BackHandlerHelper.FragmentBackHandler {

    int from;
    String loginId;
    String openId;
    int userType;
    long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        from = bundle.getInt("from");
        loginId = bundle.getString("login_id", SpipeData.instance().getLogin_id());
        openId = bundle.getString("open_id", SpipeData.instance().getMOpenID());
        userType = bundle.getInt("user_type", SpipeData.instance().getUidType());
        userId = bundle.getLong("user_id", SpipeData.instance().getUserId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleText.setText(ResourcesId.inst().getId("string", "mobile_bind_title"));
        submitButton.setText(ResourcesId.inst().getId("string", "mobile_bind_submit"));
        return view;
    }

    @Override
    protected void submit(String mobile, String code) {
        UserBindHelper.getInstance(getActivity()).bind(mobile, code, new UserBindHelper.Callback() {
            @Override
            public void onError(int code, long source, String message, String id) {
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                eventTracker.onEvent(getActivity(), "binding_tel_fail", "bind_mobile", source, code);
                showInlineError(message);
            }

            @Override
            public void onSuccess(BindResult result) {
                if (getActivity() == null) {
                    return;
                }
                hideLoading();
                eventTracker.onEvent(getActivity(), "binding_tel_success", "bind_mobile");
                finishWithLogin(result.loginId, result.userId, result.userType, result.openId);
            }
        });
    }

    /**
     * Reached after a login (from = 10), back ends the flow with the login result; otherwise back
     * is handled as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (from == 10) {
            finishWithLogin(loginId, userId, userType, openId);
            return true;
        }
        return false;
    }
}
