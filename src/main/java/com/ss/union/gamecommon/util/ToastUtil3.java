package com.ss.union.gamecommon.util;

import android.content.Context;

/**
 * Toast shortcut; see {@link UIUtils#displayToast(Context, String)}.
 */
public class ToastUtil3 {

    public static void showToast(Context context, String text) {
        UIUtils.displayToast(context, text);
    }
}
