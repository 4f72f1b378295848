package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * Starts an activity for a result without the caller overriding onActivityResult: a retained
 * ActivityResultFragment added to the calling activity receives the result and hands it to the
 * callback.
 */
public class ActivityResultHelper {
    private static final String FRAGMENT_TAG = "ActivityResultFragment";

    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

    /**
     * The request code travels in the intent's "requestCode" extra, which the fragment reads.
     */
    public static void startForResult(Activity activity, Intent intent, ResultCallback callback) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        ActivityResultFragment fragment = (ActivityResultFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ActivityResultFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // The fragment must be attached before it can start the activity.
            fragmentManager.executePendingTransactions();
        }
        fragment.startForResult(intent, callback);
    }
}
