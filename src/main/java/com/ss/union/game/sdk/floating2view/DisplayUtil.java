package com.ss.union.game.sdk.floating2view;

import android.app.Activity;

/**
 * Screen measures for the floating button.
 */
public class DisplayUtil {

    /** The system status bar height in pixels, 0 if the system does not define one. */
    public static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    /** dp to pixels, rounded: 50 dp at density 3.0 gives 150. */
    public static int dp2px(Activity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
