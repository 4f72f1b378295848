package com.ss.union.sdk.article.base.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView page for the URL in the bundle_url argument. bytedance:// links from the page go to a
 * WebJsBridge instead of being loaded.
 */
public class BrowserFragment extends Fragment {
    /** Set in onCreateView and cleared in onDestroyView. */
    public WebView webView;
    private WebJsBridge jsBridge;
    private boolean activityMode = false;
    private boolean useWebViewTitle = false;

    /**
     * True when the fragment fills its own BrowserActivity: the page title may then become the
     * activity title, and the activity is told when the WebView is ready.
     */
    public void setActivityMode(boolean activityMode) {
        this.activityMode = activityMode;
    }

    public boolean isWebViewReady() {
        return webView != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        // A page title replaces the activity title only when this flag and activityMode are both
        // true.
        useWebViewTitle = args.getBoolean("bundle_user_webview_title", false);

        webView = new WebView(activity);
        // Software rendering only when the caller asks for it with bundle_no_hw_acceleration.
        if (args.getBoolean("bundle_no_hw_acceleration", false)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());

        jsBridge = new WebJsBridge(ArticleHost.getInstance(), activity);
        jsBridge.setWebView(webView);
        // Gallery requests from the page are wired up only when the hosting activity implements
        // ImageGalleryHost.
        if (activity instanceof ImageGalleryHost) {
            jsBridge.setHost((ImageGalleryHost) activity);
        }

        String url = args.getString("bundle_url");
        String referer = args.getString("referer");
        // An empty URL leaves a blank WebView that the bridge can still drive.
        if (!StringUtils.isEmpty(url)) {
            if (!StringUtils.isEmpty(referer)) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", referer);
                webView.loadUrl(url, headers);
            } else {
                webView.loadUrl(url);
            }
        }
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run at this point, so the activity sees isWebViewReady() as
        // true.
        if (activityMode && getActivity() instanceof BrowserActivity) {
            ((BrowserActivity) getActivity()).onFragmentReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // webView is null once onDestroyView has run.
        if (webView != null) {
            webView.onResume();
        }
        if (jsBridge != null) {
            jsBridge.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        if (jsBridge != null) {
            jsBridge.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        // The bridge is closed first because it holds the WebView given to it in setWebView.
        if (jsBridge != null) {
            jsBridge.dismissDialog();
            jsBridge.onDestroy();
        }
        if (webView != null) {
            webView.destroy();
            // Cleared so that isWebViewReady() reports false after teardown.
            webView = null;
        }
        super.onDestroyView();
    }

    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Updated at every navigation, so the bridge always knows which page is making its
            // calls.
            jsBridge.setPageUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("bytedance".equals(scheme)) {
                // Bridge calls are never loaded; a host the bridge does not know is dropped.
                if (jsBridge.isBridgeUri(uri)) {
                    jsBridge.handleUri(uri);
                }
                return true;
            }
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // Returning false lets the WebView load web URLs itself.
                return false;
            }
            // Other schemes belong to apps, e.g. weixin:// from the WeChat H5 pay page.
            try {
                // When no app handles the scheme, startActivity throws; the exception is swallowed
                // and the link is simply dropped.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
            }
            return true;
        }
    }

    private class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Activity activity = getActivity();
            // Empty titles are ignored, so the activity keeps its previous title.
            if (useWebViewTitle && activityMode && activity != null && !StringUtils.isEmpty(title)) {
                activity.setTitle(title);
            }
        }
    }
}
