package com.ss.union.gamecommon.util;

import android.content.Context;

/**
 * Looks resource ids up by (type, name) in the app's package, so SDK code needs no R class.
 */
public class ResourcesId {

    private static volatile ResourcesId sInstance;

    private final Context context;

    private ResourcesId(Context context) {
        this.context = context;
    }

    /** Binds the lookups to the app's resources; called once from BaseSdk. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        sInstance = new ResourcesId(app != null ? app : context);
    }

    public static ResourcesId inst() {
        if (sInstance == null) {
            throw new IllegalStateException("ResourcesId.init(Context) not called");
        }
        return sInstance;
    }

    /** The app context given to {@link #init(Context)}, or null before it. */
    static Context context() {
        return sInstance == null ? null : sInstance.context;
    }

    /** The id of resource {@code name} of {@code type} ("string", "layout", "id", ...), 0 if there is none. */
    public int getId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
