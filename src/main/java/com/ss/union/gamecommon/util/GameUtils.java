package com.ss.union.gamecommon.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Game-side helpers.
 */
public class GameUtils {

    /** True when {@code permission} is granted to the app. The one permission check of the SDK. */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
