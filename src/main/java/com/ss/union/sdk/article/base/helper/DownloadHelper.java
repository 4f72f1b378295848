package com.ss.union.sdk.article.base.helper;

import android.content.Context;

import com.ss.union.gamecommon.util.GameUtils;

/**
 * Permission check used before downloads and by the login screen.
 */
public class DownloadHelper {

    /** True when permission is granted to the app; see GameUtils.checkPermission. */
    public static boolean hasPermission(Context context, String permission) {
        return GameUtils.checkPermission(context, permission);
    }
}
