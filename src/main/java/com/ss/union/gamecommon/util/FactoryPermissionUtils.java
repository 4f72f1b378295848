package com.ss.union.gamecommon.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system's settings page of this app, where the user can grant permissions.
 */
public class FactoryPermissionUtils {

    /** The result comes back in the activity's onActivityResult under {@code requestCode}. */
    public static void openSettingActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }
}
