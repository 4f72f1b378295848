/*
 * Dialog fragment that shows a Base64 captcha image, lets the user type the answer, and passes it
 * to a CaptchaListener with the scenario code the dialog was opened with. newInstance puts the
 * image data and the code into the arguments, and onCreate reads them back. onCreateDialog builds
 * the views and shows the image, and onStart wires the OK and cancel buttons. showCaptcha or
 * loadCaptcha can later swap in a new image.
 */
package com.ss.union.login.sdk.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;

public class CaptchaDialog extends DialogFragment {

    public static interface CaptchaListener {
        /**
         * Receives the typed text and the scenario code. The dialog stays open, so closing it is
         * left to the listener.
         */
        public void onSubmit(String capcha, int requestCode);

        /**
         * Called when the change button is pressed; the dialog itself loads no new image.
         */
        public void onRefresh();
    }

    private ImageView captchaImage;
    private EditText captchaEdit;
    private View changeButton;
    private View okButton;
    private View cancelButton;
    private CaptchaListener listener;
    /**
     * Code passed through unchanged to onSubmit.
     */
    private int scenario;
    private String captchaData;

    public static CaptchaDialog newInstance(String captchaData,
                                            int code, CaptchaListener listener) {
        CaptchaDialog f = new CaptchaDialog();
        Bundle args = new Bundle();
        args.putString("captcha_data", captchaData);
        args.putInt("captcha_scenario", code);
        f.setArguments(args);
        f.setListener(listener);
        return f;
    }

    public void setListener(CaptchaListener listener) {
        this.listener = listener;
    }

    public void loadCaptcha(String captchaData, String error) {
        // Keeps the scenario already set and replaces only the image.
        showCaptcha(captchaData, error, scenario);
    }

    public void showCaptcha(String captchaData, String error,
                            int requestCode) {
        this.scenario = requestCode;
        this.captchaData = captchaData;
        // Before onCreateDialog the image view is null, so only the fields are set, and
        // onCreateDialog shows the stored data later.
        if (captchaImage != null) {
            ViewGroup.LayoutParams lp = captchaImage.getLayoutParams();
            try {
                byte[] decode = Base64.decode(this.captchaData,
                        Base64.NO_PADDING);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0,
                        decode.length);
                captchaImage.setImageBitmap(bitmap);
                if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    // Width comes from a dimension resource, and height keeps the bitmap's aspect
                    // ratio. For example, a 120x40 bitmap at 300 px wide gets a height of 300 * 40
                    // / 120 = 100 px.
                    lp.width = getResources()
                            .getDimensionPixelSize(
                                    ResourcesId.inst().getId("dimen",
                                            "capture_image_width"));
                    lp.height = (lp.width * bitmap.getHeight())
                            / bitmap.getWidth();
                } else {
                    lp.height = 0;
                }
            } catch (Exception e) {
                // Bad Base64, or bytes that decode to a null bitmap, end up here. A height of 0
                // collapses the image.
                e.printStackTrace();
                lp.height = 0;
            }
        }
    }

    public CaptchaDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Restores what newInstance stored. The listener is not among these values, so only
        // setListener supplies it.
        captchaData = args.getString("captcha_data");
        scenario = args.getInt("captcha_scenario");
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(
                ResourcesId.inst().getId("layout", "input_captcha_dialog"),
                null);
        captchaImage = (ImageView) view.findViewById(ResourcesId.inst()
                .getId("id", "captcha"));
        changeButton = view.findViewById(ResourcesId.inst().getId("id",
                "change_btn"));
        captchaEdit = (EditText) view.findViewById(ResourcesId.inst().getId(
                "id", "captcha_edit"));
        okButton = view.findViewById(ResourcesId.inst().getId("id", "ok"));
        okButton.setSelected(true);
        cancelButton = view.findViewById(ResourcesId.inst().getId("id",
                "cancel"));
        // The image view now exists, so the data from the arguments or from an earlier showCaptcha
        // call is shown.
        showCaptcha(captchaData, "", scenario);

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // OK and cancel are wired here, after the dialog's views exist.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // An empty answer shows a toast and keeps the dialog open. With no listener,
                    // OK just closes the dialog.
                    if (TextUtils.isEmpty(captchaEdit.getText().toString())) {
                        UIUtils.displayToast(v.getContext(), ResourcesId.inst()
                                .getId("string", "error_captcha_empty"));
                        return;
                    }
                    listener.onSubmit(captchaEdit.getText().toString(), scenario);
                } else {
                    dismiss();
                }
            }
        });
    }

}
