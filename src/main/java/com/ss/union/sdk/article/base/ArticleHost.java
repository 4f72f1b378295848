package com.ss.union.sdk.article.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.BaseSdk;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.sdk.article.base.jsbridge.BrowserFragment;
import com.ss.union.sdk.common.AppInfo;
import com.ss.union.sdk.common.report.EventReporter;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * What the SDK's screens ask of their host: the server config, theming switches, the browser
 * fragment and the app's info. The SDK creates one (BaseSdk.createArticleHost), which getInstance
 * returns from then on.
 */
public class ArticleHost {

    /**
     * Told on the main thread when a config fetch has ended, whether or not it brought a config.
     */
    public interface ConfigListener {
        void onConfigRefresh();
    }

    private static ArticleHost instance;

    private final BaseSdk sdk;
    private final CopyOnWriteArrayList<ConfigListener> configListeners = new CopyOnWriteArrayList<ConfigListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean configRequesting;

    public ArticleHost(BaseSdk sdk) {
        this.sdk = sdk;
        instance = this;
    }

    public static ArticleHost getInstance() {
        return instance;
    }

    public void addConfigListener(ConfigListener listener) {
        configListeners.addIfAbsent(listener);
    }

    public void removeConfigListener(ConfigListener listener) {
        configListeners.remove(listener);
    }

    /**
     * Fetches the config unless it is loaded (report.EventReporter.getConfigValue()) or a fetch is
     * already running, then tells the listeners. A failed fetch leaves the value empty, so the
     * next call tries again.
     */
    public void requestConfig(Context context) {
        if (!StringUtils.isEmpty(EventReporter.getConfigValue())) {
            notifyConfigRefresh();
            return;
        }
        if (configRequesting) {
            return;
        }
        configRequesting = true;
        UrlBuilder urlBuilder = new UrlBuilder(LoginUrls.CONFIG_URL);
        urlBuilder.addParam("client_key", sdk.getClientKey());
        NetManager.getInstance().get(urlBuilder.toString(), new RequestCallback() {
            @Override
            public void onError(HttpException e) {
                notifyConfigRefresh();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if ("success".equals(json.optString("message")) && data != null) {
                        EventReporter.setConfigValue(data.toString());
                    }
                } catch (Exception e) {
                }
                notifyConfigRefresh();
            }
        });
    }

    private void notifyConfigRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                configRequesting = false;
                // Listeners may remove themselves while being told.
                for (ConfigListener listener : configListeners) {
                    listener.onConfigRefresh();
                }
            }
        });
    }

    public boolean isNightMode() {
        return false;
    }

    public boolean shouldApplyBackButtonBackground() {
        return true;
    }

    public boolean shouldApplyBackIcon() {
        return true;
    }

    public BrowserFragment newBrowserFragment() {
        return new BrowserFragment();
    }

    /**
     * 0: the browser keeps the theme of the manifest.
     */
    public int getBrowserThemeResId() {
        return 0;
    }

    public AppInfo getHostAppInfo() {
        return new AppInfo(sdk.getContext());
    }

    public AlertDialog.Builder createDialogBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }
}
