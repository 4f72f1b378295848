package com.ss.union.gamecommon.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Lets fragments handle the back key before their activity does.
 */
public class BackHandlerHelper {

    /** Implemented by fragments that handle back themselves. */
    public interface FragmentBackHandler {
        /** @return true to consume the back key, false to let normal back handling continue */
        boolean onBackPressed();
    }

    /**
     * Asks the visible added fragments of the activity that implement {@link FragmentBackHandler},
     * the last added first; true when one of them consumed the back key.
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded() && f.isVisible() && f instanceof FragmentBackHandler
                    && ((FragmentBackHandler) f).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
