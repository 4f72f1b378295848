/*
 * Modal prompt dialog whose texts are set through chained setters and applied once in onCreate
 * from layout resources looked up by name. The cancel button and a back-key cancel both call
 * onCancelled. The continue button calls onConfirmed with null request data. The host activity is
 * held only weakly, and each callback is skipped once it is gone. Setters must run before the
 * dialog is first shown, because the fields are read only in onCreate.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

/**
 *  description: 通用提示 Dialog
 */
public class ConfirmDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Receives the user's choice; both methods get the activity that opened the dialog.
     */
    public interface PayListener {

        void onConfirmed(Activity activity,PayRequestData requestData);

        void onCancelled(Activity activity);

    }

    private TextView cancelButton;
    private TextView continueButton;

    /**
     * Weak so the dialog does not keep a finished activity alive; every callback checks it for
     * null first.
     */
    private WeakReference<Activity> activityRef;
    private PayListener listener;
    private String title;
    private String content;
    private String cancelText;
    private String continueText;

    /**
     * Uses the pay_dlg style resolved by name and turns off touch-outside dismissal, so only the
     * buttons or the back key close the prompt.
     */
    public ConfirmDialog(Activity activity,
                          PayListener listener) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Chained setter; the value is read only in onCreate, so calls made after the dialog is shown
     * do not change the visible text.
     */
    public ConfirmDialog setContent(String content){
        this.content = content;
        return this;
    }
    public ConfirmDialog setCancelText(String cancelText){
        this.cancelText = cancelText;
        return this;
    }
    public ConfirmDialog setContinueText(String continueText){
        this.continueText = continueText;
        return this;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // A back-key cancel is reported exactly like a tap on the cancel button.
        if (listener != null && activityRef.get() != null) {
            listener.onCancelled(activityRef.get());
        }
    }

    @Override
    public void onClick(View v) {
        // Compares view ids, not instances; if both buttons shared one id, the cancel branch would
        // always win.
        if (v.getId() == cancelButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onCancelled(activityRef.get());
            }
        } else if (v.getId() == continueButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                // This dialog carries no request data, so null is passed to the listener.
                listener.onConfirmed(activityRef.get(), null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no content view is set, and the button fields stay null.
        if (listener == null) {
            return;
        }
        {
            this.setContentView(ResourcesId.inst().getId("layout", "common_dialog_layout"));
            TextView title = (TextView) findViewById(ResourcesId.inst().getId("id", "title"));
            TextView content = (TextView) findViewById(ResourcesId.inst().getId("id", "content"));
            cancelButton = (TextView) findViewById(ResourcesId.inst().getId("id", "button_cancle"));
            continueButton = (TextView) findViewById(ResourcesId.inst().getId("id", "button_continue"));
            // The title row collapses when no title text is set; content and button labels keep
            // the layout's defaults when their fields are empty.
            if (!TextUtils.isEmpty(this.title)){
                title.setText(this.title);
                title.setVisibility(View.VISIBLE);
            }else {
                title.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(this.content)){
                content.setText(this.content);
            }
            if (!TextUtils.isEmpty(cancelText)){
                cancelButton.setText(cancelText);
            }
            if (!TextUtils.isEmpty(continueText)){
                continueButton.setText(continueText);
            }
            cancelButton.setOnClickListener(this);
            continueButton.setOnClickListener(this);
            // Registering this dialog as its own cancel listener routes back-key cancels to
            // onCancel.
            setOnCancelListener(this);
        }
    }
}
