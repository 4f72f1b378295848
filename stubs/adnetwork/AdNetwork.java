/*
 * Stand-in for the ad network SDK that TTAdUtil wraps.
 * It serves no real ads: a banner is a plain coloured "广告" view, a reward video is a plain
 * full-screen placeholder with a "关闭" button, and closing it grants the reward.
 * A request without a code id is answered with an error.
 */
package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdNetwork {

    private static final String TAG = "AdNetwork";

    /** Error code for a request without a code id. */
    private static final int ERROR_NO_CODE_ID = 40001;

    public interface BannerCallback {
        void onError(int code, String message);

        /** The banner view, not yet attached; the caller places it. */
        void onBannerLoad(View banner);
    }

    public interface RewardVideoCallback {
        void onError(int code, String message);

        /** The video was watched to the end (here: the placeholder was closed). */
        void onRewardVerify();

        void onClose();
    }

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    /** Builds the banner placeholder for the code id and hands it to the callback. */
    public static void loadBanner(Activity activity, String codeId, BannerCallback callback) {
        if (TextUtils.isEmpty(codeId)) {
            callback.onError(ERROR_NO_CODE_ID, "code id is empty");
            return;
        }
        Log.i(TAG, "banner " + codeId);
        TextView banner = new TextView(activity);
        banner.setText("广告");
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(0xFF, 0xC1, 0x07));
        banner.setGravity(Gravity.CENTER);
        banner.setHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        callback.onBannerLoad(banner);
    }

    /**
     * Shows the reward video placeholder over the activity's content. Its "关闭" button removes it
     * and answers onRewardVerify, then onClose.
     */
    public static void showRewardVideo(Activity activity, String codeId, final RewardVideoCallback callback) {
        if (TextUtils.isEmpty(codeId)) {
            callback.onError(ERROR_NO_CODE_ID, "code id is empty");
            return;
        }
        Log.i(TAG, "reward video " + codeId);
        final FrameLayout screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.BLACK);
        // Touches stop here instead of reaching the game below.
        screen.setClickable(true);

        TextView label = new TextView(activity);
        label.setText("激励视频广告");
        label.setTextColor(Color.WHITE);
        screen.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(activity);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) screen.getParent()).removeView(screen);
                callback.onRewardVerify();
                callback.onClose();
            }
        });
        screen.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        activity.addContentView(screen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
