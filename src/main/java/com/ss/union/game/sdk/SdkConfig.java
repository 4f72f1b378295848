package com.ss.union.game.sdk;

import android.text.TextUtils;

import com.ss.union.login.sdk.BaseSdk;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.report.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game SDK's host: ArticleHost plus the switches read from the server config.
 */
public class SdkConfig extends ArticleHost {

    public SdkConfig(BaseSdk sdk) {
        super(sdk);
    }

    public static SdkConfig getInstance() {
        return (SdkConfig) ArticleHost.getInstance();
    }

    /**
     * The config's "play_time_record" flag. Until the config has been fetched (GameSdk asks while
     * it is being built) recording counts as enabled.
     */
    public boolean isPlayTimeRecordEnabled() {
        String config = EventReporter.getConfigValue();
        if (TextUtils.isEmpty(config)) {
            return true;
        }
        try {
            return new JSONObject(config).optBoolean("play_time_record", true);
        } catch (JSONException e) {
            return true;
        }
    }
}
