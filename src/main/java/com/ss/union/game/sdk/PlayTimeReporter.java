package com.ss.union.game.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;

/**
 * Adds up foreground play time and posts it for the logged-in user. GamePlayTimeRecorder calls
 * record() from its own thread: on each start check, every 15 s, and when the app goes to the
 * background.
 */
public class PlayTimeReporter {
    private static final String TAG = "PlayTimeReporter";
    private static PlayTimeReporter instance;

    /** elapsedRealtime of the last record, 0 before the first one. */
    private long lastRecordMillis;
    /** Whether the app was in the background at the last record. */
    private boolean lastBackground = true;
    /** Foreground time not yet posted, below one second. */
    private long pendingMillis;

    private PlayTimeReporter() {
    }

    public static synchronized PlayTimeReporter getInstance() {
        if (instance == null) {
            instance = new PlayTimeReporter();
        }
        return instance;
    }

    /**
     * Nothing to set up: the open id comes from SpipeData and the post from NetManager.
     */
    public void init(Context appContext) {
    }

    /**
     * The time since the last record counts only if the app was in the foreground at that record.
     * Whole seconds are posted with the current open id; with nobody logged in the time is dropped.
     */
    public synchronized void record(boolean background) {
        long now = SystemClock.elapsedRealtime();
        if (lastRecordMillis != 0 && !lastBackground) {
            pendingMillis += now - lastRecordMillis;
        }
        lastRecordMillis = now;
        lastBackground = background;

        String openId = SpipeData.instance().getOpenId();
        if (TextUtils.isEmpty(openId)) {
            pendingMillis = 0;
            return;
        }
        long seconds = pendingMillis / 1000;
        if (seconds <= 0) {
            return;
        }
        pendingMillis -= seconds * 1000;

        ArrayList<NetParam> params = new ArrayList<NetParam>();
        params.add(new NetParam("open_id", openId));
        params.add(new NetParam("duration", String.valueOf(seconds)));
        params.add(new NetParam("background", background ? "1" : "0"));
        NetManager.getInstance().postWithParams(LoginUrls.PLAY_TIME_URL, params, new RequestCallback() {
            @Override
            public void onError(HttpException e) {
                Logger.d(TAG, "play time not posted: " + e.getMessage());
            }

            @Override
            public void onSuccess(String result) {
            }
        });
    }
}
