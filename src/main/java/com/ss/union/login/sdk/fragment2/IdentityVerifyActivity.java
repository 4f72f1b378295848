/*
 * Real-name verification page: the user enters a name and an ID number, IdCardUtils checks the
 * number locally, and the number is then sent to the server on a background thread. The thread
 * posts its outcome to the page's handler as message 10 (verified) or 11 (failed), and handleMsg
 * does all the UI work. On 10 it clears SpipeData's verification flags, sets result 100 and
 * finishes. On any code other than 10 or 102 it shows a failure toast. Closing, by the close icon
 * or back, opens a ConfirmDialog: its onCancelled ends the page with result 102, while onConfirmed
 * only dismisses the dialog.
 */
package com.ss.union.login.sdk.fragment2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.login.sdk.app.IdCardUtils;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.ConfirmDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IdentityVerifyActivity extends BaseLoginActivity implements View.OnClickListener, BackHandlerHelper.FragmentBackHandler, ConfirmDialog.PayListener {
    private EditText nameInput;
    private EditText idCardInput;
    /**
     * Weak, so the page does not keep a closed dialog alive. Both ConfirmDialog callbacks dismiss
     * through it if the dialog still exists.
     */
    private WeakReference<ConfirmDialog> dialogRef;
    /**
     * Result codes set on the hosting activity: 100 after a verified ID, and 102 when the close
     * dialog's onCancelled ends the page. 102 is also the message code sent by the close icon.
     */
    public static int resultSuccess = 100;
    public static int resultClose = 102;
    private TextView errorText;
    private LinearLayout idCardLayout;

    private void verifyRemote(final String name, final String idCard) {
        // Runs on a new thread. The outcome is posted through sendResult, so all UI work happens
        // in handleMsg. A failed request or an unreadable reply posts 11 as well.
        Runnable verifyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String httpResult = "";
                    NetParam idCardParam = new NetParam("id_no", idCard);
                    NetParam nameParam = new NetParam("id_name", name);
                    // Besides the name and number, the request carries the open id and user type
                    // from SpipeData, plus the access token only when one is stored.
                    NetParam openIdParam = new NetParam("open_id", SpipeData.instance().getOpenId());
                    NetParam userTypeParam = new NetParam("user_type", String.valueOf(SpipeData.instance().getUidType()));
                    List<NetParam> paramList = new ArrayList<NetParam>();
                    paramList.add(idCardParam);
                    paramList.add(nameParam);
                    paramList.add(userTypeParam);
                    paramList.add(openIdParam);
                    String token = SpipeData.instance().getAccessToken();
                    if (!TextUtils.isEmpty(token)) {
                        paramList.add(new NetParam("token", token));
                    }
                    httpResult = NetworkUtils.executePost(LoginUrls.idVerifyUrl, paramList);
                    if (!StringUtils.isEmpty(httpResult)) {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        // Only a JSON reply whose message field is exactly "success" counts as
                        // verified; any other message falls through to 11.
                        if ("success".equals(jsonObject.optString("message"))) {
                            sendResult(10);
                            return;
                        }
                    }
                    sendResult(11);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult(11);
                }
            }
        };


        new Thread(verifyRunnable).start();
    }

    private void onVerifyClick() {
        EventTracker.onEvent(getActivity(), "name_window", "verify_btn_click");
        submitForm();
    }

    private void submitForm() {
        String name = nameInput.getText().toString();
        // An empty name only shows the error text. Only the ID number check below can stop the
        // submission, and a number that passes hides the text again.
        if (TextUtils.isEmpty(name)) {
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.INVISIBLE);
        }

        String idCard = idCardInput.getText().toString();
        boolean check = false;
        // An exception from the validator counts as an invalid number.
        try {
            check = IdCardUtils.isValid(idCard);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!check) {
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // The request starts before the loading view is shown. The reply is handled later in
        // handleMsg, which hides the loading view.
        verifyRemote(name, idCard);
        showLoading();
        errorText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMessageShown(String message, int errorCode) {

    }

    @Override
    protected void onReset() {

    }

    private void showCloseConfirm() {
        if (getActivity() == null) return;
        // Each call builds a new dialog and replaces the weak reference, so the callbacks dismiss
        // only the latest dialog.
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), this);
        dialogRef = new WeakReference<>(confirmDialog);
        confirmDialog.show();
    }

    @Override
    protected MobileActivity.Options getPageStyle() {

        return null;
    }

    @Override
    protected ViewGroup getContentContainer() {
        return idCardLayout;
    }

    public void sendResult(int what) {
        // Routes through the handler, so background results and the close icon both reach
        // handleMsg on the handler's thread.
        handler.obtainMessage(what).sendToTarget();
    }

    @Override
    public void handleMsg(Message msg) {
        // Drops results that arrive after the view or the activity is gone.
        if (!isViewValid() || getActivity() == null) {
            return;
        }
        if (msg.what == 10) {
            EventTracker.onEvent(getActivity(), "identity_verification_success", null);
            SpipeData.instance().saveUserVerifyCardID(false);
            SpipeData.instance().saveUserNeedVerifyCardID(false);
            getActivity().setResult(resultSuccess);
            hideLoading();
            getActivity().finish();
        } else if (msg.what == resultClose) {
            EventTracker.onEvent(getActivity(), "name_window", "close_window_click");
            hideLoading();
            showCloseConfirm();
        } else {
            hideLoading();
            UIUtils.displayToast(getActivity(), "认证失败，请稍后重试");
            EventTracker.onEvent(getActivity(), "identity_verification_fail", null);
        }
    }


    @Override
    public boolean onBackPressed() {
        // While the page is attached, back is always consumed and shows the close confirmation
        // instead of leaving.
        if (getActivity() != null) {
            showCloseConfirm();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourcesId.inst().getId("id", "card_id_verify")) {
            onVerifyClick();
        } else if (v.getId() == ResourcesId.inst().getId("id", "close_card_verify_iv")) {
            if (getActivity() == null) return;
            // The close icon does not finish the page directly. It goes through handleMsg, which
            // logs the event and asks for confirmation.
            sendResult(resultClose);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventTracker.onEvent(getActivity(), "name_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourcesId.inst().getId("layout", "card_id_virify_fragmeng"), null, false);
        errorText = (TextView) v.findViewById(ResourcesId.inst().getId("id", "card_id_verify_input_error"));

        nameInput = (EditText) v.findViewById(ResourcesId.inst().getId("id", "name_input"));
        idCardLayout = (LinearLayout) v.findViewById(ResourcesId.inst().getId("id", "ll_cardID"));
        idCardLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        idCardInput = (EditText) v.findViewById(ResourcesId.inst().getId("id", "card_id_input"));

        idCardInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, final KeyEvent event) {
                // Returning false lets the keyboard's default handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard's done action submits the form without logging the verify
                    // button's tracking event.
                    submitForm();
                }
                return false;
            }
        });

        TextView verifyButton = (TextView) v.findViewById(ResourcesId.inst().getId("id", "card_id_verify"));
        ImageView imageView = (ImageView) v.findViewById(ResourcesId.inst().getId("id", "close_card_verify_iv"));
        verifyButton.setSelected(true);
        verifyButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
        return v;
    }

    @Override
    public void onCancelled(Activity activity) {
        // Does nothing if the page is already detached.
        if (getActivity() == null) return;
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }
        // Leaving this way reports resultClose to the caller.
        getActivity().setResult(resultClose);
        getActivity().finish();
    }

    @Override
    public void onConfirmed(Activity activity, PayRequestData data) {
        // Confirming only closes the dialog; the page stays open for another try.
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().dismiss();
        }
    }

}
