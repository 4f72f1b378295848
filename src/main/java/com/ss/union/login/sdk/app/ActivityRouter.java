package com.ss.union.login.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ResourcesId;

import java.util.ArrayList;

/**
 * Starts and ends the SDK's flow activities.
 */
public class ActivityRouter {

    private ActivityRouter() {
    }

    /**
     * Finishes the activity, keeping the result it has set. The two flags pick the back
     * animation: the screen below slides in from the left, this one slides out to the right.
     */
    public static void finishActivity(Activity activity, boolean slideInBelow, boolean slideOut) {
        activity.finish();
        if (slideInBelow || slideOut) {
            activity.overridePendingTransition(
                    slideInBelow ? ResourcesId.inst().getId("anim", "slide_in_left") : 0,
                    slideOut ? ResourcesId.inst().getId("anim", "slide_out_right") : 0);
        }
    }

    /**
     * Builds the intent of a flow activity. jump() starts it for a result through
     * ActivityResultHelper, and the result goes to GameSdk.onActivityResult under requestCode.
     */
    public static class FlowIntentBuilder {
        private final Activity activity;
        private final Intent intent = new Intent();
        private int requestCode = -1;

        private FlowIntentBuilder(Activity activity) {
            this.activity = activity;
        }

        public static FlowIntentBuilder with(Activity activity) {
            return new FlowIntentBuilder(activity);
        }

        public FlowIntentBuilder setClass(Class<?> cls) {
            intent.setClass(activity, cls);
            return this;
        }

        public FlowIntentBuilder setData(Uri data) {
            intent.setData(data);
            return this;
        }

        public FlowIntentBuilder putExtra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public FlowIntentBuilder putExtra(String key, int value) {
            intent.putExtra(key, value);
            return this;
        }

        public FlowIntentBuilder putExtra(String key, ArrayList<? extends Parcelable> value) {
            intent.putParcelableArrayListExtra(key, value);
            return this;
        }

        /**
         * Also written as the intent's "requestCode" extra, where ActivityResultFragment reads it.
         */
        public FlowIntentBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            intent.putExtra("requestCode", requestCode);
            return this;
        }

        public void jump() {
            final int code = requestCode;
            ActivityResultHelper.startForResult(activity, intent, new ActivityResultHelper.ResultCallback() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    GameSdk.getInstance().onActivityResult(code, resultCode, data);
                }
            });
        }
    }
}
