package com.ss.union.gamecommon.util;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts and small view helpers.
 */
public class UIUtils {

    /** Shows {@code text} as a short toast; nothing for an empty text. The one toast of the SDK. */
    public static void displayToast(Context context, String text) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void displayToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        displayToast(context, context.getString(resId));
    }

    /** The welcome toast after login; the avatar (a URL) is not shown, only the text. */
    public static void displayToastWithView(Activity activity, String avatarUrl, String text) {
        displayToast(activity, text);
    }

    /** Sets a background drawable while keeping the view's padding. */
    public static void setViewBackgroundWithPadding(TextView view, int drawableRes) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableRes);
        view.setPadding(left, top, right, bottom);
    }

    /** {@code dip} density-independent pixels in pixels. */
    public static float dip2Px(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density + 0.5f;
    }
}
