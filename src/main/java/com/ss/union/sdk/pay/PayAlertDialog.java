/*
 * Fixed-text payment warning dialog that carries a PayRequestData through to its listener.
 * onCreate inflates pay_alert_dialog_layout and fills the title, content and both button labels
 * from string resources resolved by name. Continue hands the stored request to onConfirmed, while
 * the cancel button and a back-key cancel both call onCancelled. The activity is weakly
 * referenced, and callbacks are dropped once it has been collected.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

import java.lang.ref.WeakReference;

/**
 *  description: 支付提示对话框
 */
public class PayAlertDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    public interface PayAlertListener {

        void onConfirmed(Activity activity,PayRequestData requestData);

        void onCancelled(Activity activity);

    }

    private WeakReference<Activity> activityRef;
    private PayAlertListener listener;
    private PayRequestData requestData;
    private TextView titleText;
    private TextView contentText;
    private TextView cancelButton;
    private TextView continueButton;

    /**
     * requestData is kept as given and handed back on confirm; touch-outside dismissal is off, so
     * only the buttons or the back key close the dialog.
     */
    public PayAlertDialog(Activity activity,
                          PayAlertListener listener, PayRequestData requestData) {
        super(activity, ResourcesId.inst().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.requestData = requestData;
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null && activityRef.get() != null) {
            listener.onCancelled(activityRef.get());
        }
    }

    @Override
    public void onClick(View v) {
        // Neither branch dismisses the dialog; closing it is left to the listener.
        if (v.getId() == cancelButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onCancelled(activityRef.get());
            }
        } else if (v.getId() == continueButton.getId()) {
            if (listener != null && activityRef.get() != null) {
                listener.onConfirmed(activityRef.get(),requestData);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no listener the layout is never set and the view fields stay null.
        if (listener == null) {
            return;
        }
        {
            this.setContentView(ResourcesId.inst().getId("layout", "pay_alert_dialog_layout"));
            titleText = (TextView) findViewById(ResourcesId.inst().getId("id", "title"));
            contentText = (TextView) findViewById(ResourcesId.inst().getId("id", "content"));
            cancelButton = (TextView) findViewById(ResourcesId.inst().getId("id", "button_cancle"));
            continueButton = (TextView) findViewById(ResourcesId.inst().getId("id", "button_continue"));
            // setText with an int treats it as a string resource id, so these ids must resolve to
            // string resources.
            titleText.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_title"));
            contentText.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_content"));
            cancelButton.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_cancle"));
            cancelButton.setOnClickListener(this);
            continueButton.setText(ResourcesId.inst().getId("string", "pay_alert_dialog_continue"));
            continueButton.setOnClickListener(this);
            setOnCancelListener(this);
        }
    }
}
