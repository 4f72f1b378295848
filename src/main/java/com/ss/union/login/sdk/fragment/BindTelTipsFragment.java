/*
 * Asks a user who has just logged in whether to bind a phone number, then hands the account's
 * identity back to the host activity or on to BindFlow. onCreate copies that identity from the
 * arguments, and the two buttons and the back handler read it from the fields. Tapping not now, or
 * pressing back when the screen was opened with from 10, finishes the host MobileActivity with
 * RESULT_OK and login_id, user_id, user_type and open_id.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentFactory;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindFlow;

public class BindTelTipsFragment extends BaseLoginActivity implements BackHandlerHelper.FragmentBackHandler {
    public static final String TAG = "g";
    private TextView notNowTv;

    private TextView bindingYesTv;

    /**
     * LoginSelectFragment passes 10 here after a guest login. 10 is the only value onBackPressed
     * acts on.
     */
    int from;
    String loginId;
    String openId;
    int userType;
    long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTracker.onEvent(getActivity(), "binding_tel_remind_window", "window_show");
        Bundle bundle = getArguments();
        // Without arguments every field keeps its Java default (0 or null), and the SpipeData
        // fallbacks below are not used.
        if (bundle != null) {
            from = bundle.getInt("from");
            // The two-argument getters return the SpipeData value when the key is absent.
            loginId = bundle.getString("login_id", SpipeData.instance().getLogin_id());
            openId = bundle.getString("open_id", SpipeData.instance().getMOpenID());
            userType = bundle.getInt("user_type", SpipeData.instance().getUidType());
            userId = bundle.getLong("user_id", SpipeData.instance().getUserId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourcesId.inst().getId("layout", "visitor_bind_tips"), container, false);
        notNowTv = view.findViewById(ResourcesId.inst().getId("id", "visitor_bind_NO"));
        bindingYesTv = view.findViewById(ResourcesId.inst().getId("id", "visitor_bind_YES"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notNowTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "binding_tel_remind_window", "not_now_btn_click");
                // The click is tracked before this check. Once the fragment is detached no result
                // can be set, so nothing else happens.
                if (getActivity() == null){
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("login_id", loginId)
                        .putExtra("user_id", userId)
                        .putExtra("user_type", userType)
                        .putExtra("open_id", openId);
                ((MobileActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
                ((MobileActivity) getActivity()).finish();
            }
        });

        bindingYesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.onEvent(getActivity(), "binding_tel_remind_window", "binding_btn_click");
                // Forwards the identity unchanged, with from set to 10 for BindFlow.
                switchFragment(FragmentFactory.create(BindFlow.class)
                        .put("from", 10)
                        .put("user_id", userId)
                        .put("login_id", loginId)
                        .put("user_type", userType)
                        .put("open_id", openId).build());
            }
        });
    }

    private void finishWithResult() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("login_id", loginId)
                .putExtra("user_id", userId)
                .putExtra("user_type", userType)
                .putExtra("open_id", openId);
        ((MobileActivity) getActivity()).setResult(Activity.RESULT_OK, intent);
        ((MobileActivity) getActivity()).finish();
    }

    @Override
    protected void onCountDownFinish() {}

    @Override
    protected void onCountDown(String mobile, int countDown) {}

    @Override
    protected MobileActivity.Options getOptions() {
        return defaultOptions();
    }

    @Override
    public void handleMsg(Message msg) {
    }

    @Override
    public boolean onBackPressed() {
        // With from 10, back acts like not now. For any other origin, returning false leaves the
        // back press to be handled elsewhere.
        if (from == 10) {
            finishWithResult();
            return true;
        }
        return false;
    }
}
