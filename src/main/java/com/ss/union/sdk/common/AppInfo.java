package com.ss.union.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host app's name and version, as the package manager knows them.
 */
public class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    public String getName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The version name, or "" when the package manager cannot tell.
     */
    public String getVersion() {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public Context getContext() {
        return context;
    }
}
