/*
 * Base screen for the SDK's article pages. onCreate applies an optional theme, makes the window
 * fullscreen and untitled, inflates the layout, grabs the ArticleHost singleton and then calls
 * initViews, in that order. initViews looks up the root, title bar, night overlay and swipe
 * overlay by resource name, wires the back button to onBackClicked and maps swipes to
 * onBackPressed. Each onResume compares the host's night-mode flag with the cached one and
 * restyles through applyNightModeTheme. Subclasses change behaviour by overriding the small hook
 * methods (layout, theme, back-animation type, swipe rules, back handling).
 */
package com.ss.union.sdk.article.base.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.app.AbsActivity;
import com.ss.union.sdk.common.ui.view.SwipeOverlayFrameLayout;

public class BaseActivity extends AbsActivity  {
    public static final int BACK_ANIMATION_DEFAULT = 0;
    public static final int BACK_ANIMATION_ACTIVITY = 0;
    public static final int BACK_ANIMATION_VIEW = 1;
    protected int themeResId;
    protected View rootView;
    protected View titleBar;
    protected TextView backButton;
    protected TextView rightText;
    protected TextView titleText;
    protected ProgressBar rightProgress;
    protected View nightModeOverlay;
    /**
     * Read by applyNightModeTheme as a styling mode: 0 restyles every title-bar view, 1 skips
     * styling and 2 only toggles the night overlay; initViews limits it to these three values.
     */
    protected int backAnimation;
    protected SwipeOverlayFrameLayout swipeOverlay;
    private boolean initialized = false;
    protected ArticleHost articleHost;
    protected boolean nightMode = false;

    protected void initViews() {
        // Values other than 1 or 2 fall back to 0; a subclass returning 5, for example, gets the
        // full restyling path.
        backAnimation = getBackAnimationType();
        if (backAnimation != 1 && backAnimation != 2) {
            backAnimation = 0;
        }
        // IDs are resolved by name at runtime, so a layout that lacks a view leaves its field
        // null, and each later use checks for null.
        rootView = findViewById(ResourcesId.inst().getId("id", "root_view"));
        titleBar = findViewById(ResourcesId.inst().getId("id", "title_bar"));
        nightModeOverlay = findViewById(ResourcesId.inst().getId("id", "night_mode_overlay"));
        // The title-bar children are searched only inside titleBar; if there is no title bar, they
        // all stay null.
        if (titleBar != null) {
            backButton = (TextView) titleBar.findViewById(ResourcesId.inst().getId("id", "back"));
            rightText = (TextView) titleBar.findViewById(ResourcesId.inst().getId("id", "right_text"));
            titleText = (TextView) titleBar.findViewById(ResourcesId.inst().getId("id", "title"));
            rightProgress = (ProgressBar) titleBar.findViewById(ResourcesId.inst().getId("id", "right_progress"));
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked();
                }
            });
        }

        View swipeOverlayView = findViewById(ResourcesId.inst().getId("id", "swipe_overlay"));
        // The instanceof test also rejects null, so a layout with no swipe_overlay view leaves
        // swipeOverlay null.
        if (swipeOverlayView instanceof SwipeOverlayFrameLayout) {
            swipeOverlay = (SwipeOverlayFrameLayout) swipeOverlayView;
        }

        // The listener is attached only here, but isSwipeEnabled is checked again on each swipe,
        // so a later change in the override's result still takes effect.
        if (isSwipeEnabled() && swipeOverlay != null) {
            swipeOverlay.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {
                @Override
                public boolean onSwipeLeft() {
                    // Exactly one direction closes the page: a left swipe when
                    // isSwipeToBackAllowed is true, a right swipe when it is false. The other
                    // direction returns false.
                    if (isSwipeEnabled() && isSwipeToBackAllowed()) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSwipeRight() {
                    if (isSwipeEnabled() && !isSwipeToBackAllowed()) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    protected int getLayoutId() {
        return ResourcesId.inst().getId("layout", "fragment_activity");
    }

    protected int getBackAnimationType() {
        return BACK_ANIMATION_DEFAULT;
    }

    /**
     * Returning 0 keeps the manifest theme, because onCreate skips setTheme in that case.
     */
    public int getThemeResId() {
        return 0;
    }

    /**
     * Returns a color resource ID, not a color value; applyNightModeTheme passes it to
     * setBackgroundResource.
     */
    protected int getWindowBackgroundColor() {
        return ResourcesId.inst().getId("color", "default_window_bg");
    }

    protected int getNightWindowBackgroundColor() {
        return ResourcesId.inst().getId("color", "default_window_bg_night");
    }

    protected void setupWindowFeatures() {
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    }

    protected boolean isSwipeEnabled() {
        return true;
    }

    protected boolean isSwipeToBackAllowed() {
        return true;
    }

    protected void onBackClicked() {
        onBackPressed();
    }

    /**
     * Needs articleHost, which onCreate sets before the first onResume. The theme is reapplied
     * only when the host's flag differs from the cached one. Since nightMode starts false, a first
     * resume in day mode changes nothing.
     */
    protected void refreshNightMode() {
        boolean nightMode = articleHost.isNightMode();
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            applyNightModeTheme();
        }
    }

    protected void applyNightModeTheme() {
        // type 1: no theming; type 2: only the night overlay is toggled
        if (backAnimation == 1) {
            return;
        }

        if (backAnimation == 2) {
            if (nightModeOverlay != null) {
                if (nightMode) {
                    nightModeOverlay.setVisibility(View.VISIBLE);
                } else {
                    nightModeOverlay.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Full restyle for mode 0: each resource ID below is chosen by nightMode. For example,
        // night gives bg_titlebar_night and day gives bg_titlebar.
        Resources resources = getResources();
        boolean nightMode = this.nightMode;
        int rootBgId = nightMode ? getNightWindowBackgroundColor() : getWindowBackgroundColor();

        int titleBarId = nightMode ? ResourcesId.inst().getId("drawable", "bg_titlebar_night") : ResourcesId.inst().getId("drawable", "bg_titlebar");
        int titleTextColorId = nightMode ? ResourcesId.inst().getId("color", "title_text_color_night") : ResourcesId.inst().getId("color", "title_text_color");
        int backButtonBgId = nightMode ? ResourcesId.inst().getId("drawable", "btn_common_night") : ResourcesId.inst().getId("drawable", "btn_common");
        int backIconId = nightMode ? ResourcesId.inst().getId("drawable", "btn_back_night") : ResourcesId.inst().getId("drawable", "btn_back");
        // The color list is loaded even when neither button exists.
        ColorStateList buttonTextColor = resources.getColorStateList(nightMode  ? ResourcesId.inst().getId("color", "btn_common_text_night") : ResourcesId.inst().getId("color", "btn_common_text"));

        if (rootView != null) {
            rootView.setBackgroundResource(rootBgId);
        }

        if (titleText != null) {
            titleText.setTextColor(resources.getColor(titleTextColorId));
        }

        if (titleBar != null) {
            titleBar.setBackgroundResource(titleBarId);
        }

        if (backButton != null) {
            // The host decides whether the back button gets the themed background and icon; its
            // text color is always updated.
            if (articleHost.shouldApplyBackButtonBackground()) {
                UIUtils.setViewBackgroundWithPadding(backButton, backButtonBgId);
            }
            backButton.setTextColor(buttonTextColor);
            if (articleHost.shouldApplyBackIcon()) {
                backButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                backButton.setCompoundDrawablesWithIntrinsicBounds(backIconId, 0, 0, 0);
            }
        }
        if (rightText != null) {
            // Unlike the back button, rightText always gets the button background, with no host
            // check.
            UIUtils.setViewBackgroundWithPadding(rightText, backButtonBgId);
            rightText.setTextColor(buttonTextColor);
        }
    }

    public void showTitleBar() {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitleBar() {
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the views inflated later
        // pick it up.
        themeResId = getThemeResId();
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        Log.e(MobileActivity.TAG, "onCreate: " );
        // Android requires window features to be requested before content is added, so this call
        // and setupWindowFeatures must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setupWindowFeatures();
        setContentView(getLayoutId());

        // Must be assigned before initViews and before the first onResume, because
        // refreshNightMode and applyNightModeTheme dereference it.
        articleHost = ArticleHost.getInstance();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a night-mode switch made while this screen was in the
        // background is applied when the user returns.
        refreshNightMode();
    }
}
