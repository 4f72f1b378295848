/*
 * Keeps a retained fragment that launches activities for a result and hands each reply to the
 * callback stored for it. startForResult takes the request code from the intent's "requestCode"
 * extra, stores the callback under that code and launches the intent. onActivityResult looks up
 * the code, drops the entry and calls the callback if one was found.
 */
package com.ss.union.game.sdk;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

public class ActivityResultFragment extends Fragment {
    private SparseArray<ActivityResultHelper.ResultCallback> pendingCallbacks = new SparseArray<>();

    public void startForResult(Intent intent, ActivityResultHelper.ResultCallback callback) {
        int requestCode = intent.getIntExtra("requestCode", -1);
        Log.e("OnActResultEvent", "startForResult: " + requestCode);
        pendingCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHelper.ResultCallback callback = pendingCallbacks.get(requestCode);
        // The entry is removed before the call, so each stored callback runs at most once and is
        // not held after its reply.
        pendingCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so the pending callbacks are still
        // there when the result comes back.
        setRetainInstance(true);
    }
}
