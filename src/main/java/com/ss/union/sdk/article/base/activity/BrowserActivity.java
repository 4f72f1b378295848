/*
 * In-app browser screen that reads a URL and its display options from the launching Intent. It
 * locks the orientation, sizes the window and then hosts a BrowserFragment from ArticleHost in the
 * browser_fragment container. The Intent fields are read before BaseActivity.initViews runs,
 * because the swipe overrides depend on them. Back actions first walk the web view's history and
 * then close the screen without animation. The fragment is held weakly, and getWebView returns
 * null until the fragment reports its web view ready. SwipeControl lets other code turn the swipe
 * overlay on or off.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.jsbridge.BrowserFragment;
import com.ss.union.sdk.article.base.jsbridge.SwipeControl;
import com.ss.union.sdk.article.base.util.UrlUtils;
import com.ss.union.sdk.common.ui.view.base.ViewBase;

import java.lang.ref.WeakReference;

public class BrowserActivity extends BaseActivity implements SwipeControl {
    private boolean useSwipe = false;
    /**
     * Mode 1 turns swipe on but makes a right swipe close the page. Mode 2 turns it on with a left
     * swipe closing. With mode 0, swipe depends only on useSwipe.
     */
    private int swipeMode = 0;
    /**
     * Replaced in initViews by the "orientation" extra, or by the current configuration's
     * orientation when the extra is absent.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    protected WeakReference<BrowserFragment> browserFragmentRef;
    protected String title = "";

    private void closeWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 竖屏时将window的大小改为MATCH_PARENT ，MATCH_PARENT；
     * 横屏时window宽度为屏幕宽度的60%，并靠左显示
     */
    private void setupWindowSize(int orientation) {
        // Values other than portrait or landscape leave the window layout unchanged.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // 竖屏
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // 横屏
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                WindowManager.LayoutParams params = getWindow().getAttributes();

                // The width becomes 60% of the screen, so a 1920 px wide display gives a 1152 px
                // window, pinned to the left; the height keeps its existing value.
                params.width = (int) (metric.widthPixels * 0.6);
                Log.e(BrowserActivity.class.getSimpleName(), "initWindowSize: " + params.width);
                getWindow().setGravity(Gravity.LEFT);
                getWindow().setAttributes(params);
                break;

        }
    }

    @Override
    protected void initViews() {
        // These defaults stay in place when there is no Intent.
        String link = null;
        boolean showToolbar = false;
        String referer = null;
        boolean useWebViewTitle = false;
        boolean noHWAcceleration = false;
        Intent intent = getIntent();
        if (intent != null) {
            link = intent.getDataString();
            showToolbar = intent.getBooleanExtra("show_toolbar", false);
            useSwipe = intent.getBooleanExtra("use_swipe", false);
            swipeMode = intent.getIntExtra("swipe_mode", 0);
            referer = intent.getStringExtra("referer");
            // With no extra, the screen locks to whichever orientation the device is in at launch.
            orientation = intent.getIntExtra("orientation", getResources().getConfiguration().orientation);
            useWebViewTitle = intent.getBooleanExtra("bundle_user_webview_title", false);
            noHWAcceleration = intent.getBooleanExtra("bundle_no_hw_acceleration", false);
        }

        // Landscape may follow the sensor between either landscape side, portrait is fixed, and
        // any other value allows free rotation.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
        setupWindowSize(orientation);
        // Runs after useSwipe and swipeMode are read, because BaseActivity.initViews calls
        // isSwipeEnabled to decide whether to attach the swipe listener.
        super.initViews();

        String title = null;
        if (intent != null) {
            title = intent.getStringExtra("title");
        }
        if (StringUtils.isEmpty(title)) {
            title = getDefaultTitle();
        }
        this.title = title;
        // titleText and rightText are used without null checks, so the browser_activity layout
        // must provide both inside title_bar.
        titleText.setText(title);
        // The right-hand text closes the screen at once and skips the web history.
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithoutAnimation();
            }
        });

        // An invalid URL ends the activity after the title bar is set up, and no fragment is
        // added.
        if (!UrlUtils.isValidUrl(link)) {
            finish();
            return;
        }

        // Subclasses can seed extra arguments here; the keys set below overwrite any entries with
        // the same names.
        Bundle args = createFragmentArguments();
        args.putString("bundle_url", link);
        args.putBoolean("show_toolbar", showToolbar);
        args.putBoolean("bundle_user_webview_title", useWebViewTitle);
        if (!StringUtils.isEmpty(referer)) {
            args.putString("referer", referer);
        }

        if (noHWAcceleration) {
            args.putBoolean("bundle_no_hw_acceleration", true);
        }

        BrowserFragment browserFragment = createBrowserFragment();
        // Only a weak reference is kept because the fragment manager owns the fragment; getWebView
        // handles the case where the reference has been cleared.
        browserFragmentRef = new WeakReference<>(browserFragment);
        browserFragment.setActivityMode(true);
        browserFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ResourcesId.inst().getId("id", "browser_fragment"), browserFragment);
        // commit runs asynchronously, so the fragment's web view does not exist yet when initViews
        // returns.
        transaction.commit();
    }

    protected String getDefaultTitle() {
        return getString(ResourcesId.inst().getId("string", "ss_title_browser"));
    }

    @Override
    protected int getLayoutId() {
        return ResourcesId.inst().getId("layout", "browser_activity");
    }

    protected BrowserFragment createBrowserFragment() {
        return ArticleHost.getInstance().newBrowserFragment();
    }

    @Override
    protected int getBackAnimationType() {
        // Mode 2: night mode only shows or hides the overlay and leaves the title-bar resources
        // alone.
        return 2;
    }

    @Override
    public int getThemeResId() {
        // BaseActivity.onCreate applies this ID before super.onCreate, and a value of 0 means no
        // theme.
        return ArticleHost.getInstance().getBrowserThemeResId();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish suppresses the exit transition, including the one on the invalid-URL path.
        overridePendingTransition(0, 0 );
    }

    @Override
    protected boolean isSwipeEnabled() {
        // For example, use_swipe false with swipe_mode 2 enables swipe, and a left swipe then
        // closes the page.
        return useSwipe || swipeMode == 1 || swipeMode == 2;
    }

    @Override
    protected boolean isSwipeToBackAllowed() {
        return swipeMode != 1;
    }

    @Override
    protected void onBackClicked() {
        // The title-bar back button steps back through the page history first and closes the
        // screen only when there is nothing left to go back to.
        WebView webView = getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            closeWithoutAnimation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Swipes also route here, so a swipe first navigates back within the page. With no history
        // left, the call ends in closeWithoutAnimation through onBackClicked.
        WebView webView = getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            onBackClicked();
        }
    }

    protected Bundle createFragmentArguments() {
        return new Bundle();
    }

    public void onFragmentReady() {

    }

    @Override
    public void disableSwipe() {
        // Only changes the overlay's enabled state; swipeOverlay is null when the layout has no
        // SwipeOverlayFrameLayout.
        if (swipeOverlay != null) {
            swipeOverlay.setSwipeEnabled(false);
        }
    }

    @Override
    public void enableSwipe() {
        if (swipeOverlay != null) {
            swipeOverlay.setSwipeEnabled(true);
        }
    }

    protected WebView getWebView() {
        // Returns null when no fragment was created, when the reference has been cleared, or while
        // the fragment's web view is not yet ready.
        BrowserFragment browserFragment = (browserFragmentRef != null) ? browserFragmentRef.get() : null;
        if (browserFragment != null) {
            if (!browserFragment.isWebViewReady()) {
                return null;
            }
            return browserFragment.webView;
        }
        return null;
    }

    private ViewBase.SwipeListener swipeListener = new ViewBase.SwipeListener() {
    };
}
