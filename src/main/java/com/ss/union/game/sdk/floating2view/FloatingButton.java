/*
 * Shows a draggable icon in the activity's own window and opens an in-app browser page when the
 * icon is tapped. init builds window parameters from the saved position, adds the inflated view,
 * attaches the touch listener and starts a timer that slides the icon half past its edge. A press
 * cancels that timer and brings the icon back into view, and each move drags the window. On
 * release the icon snaps to the nearer side, saves its position and restarts the timer, and a
 * release within 150 ms of the press also counts as a tap. The position is kept in shared
 * preferences, with y stored both as pixels and as a fraction of the screen height.
 */
package com.ss.union.game.sdk.floating2view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

/**
 * Floating icon attached to the activity window; it snaps to the nearest screen edge
 * and half-hides itself after a short delay.
 */
public class FloatingButton implements View.OnClickListener {
    private View rootView;
    private ImageView iconView;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private Activity activity;

    /**
     * Offset of the finger inside the icon at press time. Moves subtract it so the icon does not
     * jump to put its corner under the finger.
     */
    private float touchX, touchY;
    private float downRawX, downRawY;
    /**
     * Latest finger position in screen coordinates, minus the status bar so it matches the
     * window's y origin. snapToEdge reads rawX to pick a side.
     */
    private float rawX, rawY;

    private SharedPreferences prefs;

    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so all instances share the value last set by initWindowParams. It is zero when the
     * host window is fullscreen.
     */
    private static int statusBarHeight;

    private int LEFT = 0;
    private int RIGHT = 1;
    /**
     * Side the icon rests on, LEFT or RIGHT. It decides which way the hide animation slides.
     */
    private int edge = LEFT;

    /**
     * Starts in dp and is converted to pixels once, in addFloatingView.
     */
    private int iconSize = 50;
    private int halfSize;

    private boolean isDragging;
    private long touchDownTime;
    private CountDownTimer hideTimer;

    EventTracker tracker = new EventTracker("SDK_GAME");


    FloatingButton(Activity activity) {
        this.activity = activity;
        init();
    }


    private void savePosition(int x, int y, int hintLocation) {
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("float_point", Context.MODE_PRIVATE);
            }
            // Storing y as a fraction lets loadPosition put the icon at the same relative height
            // if the screen height changes. For example, y 480 on a 1920 px screen stores 0.25.
            prefs.edit()
                    .putInt("float_point_x", x)
                    .putInt("float_point_y", y)
                    .putFloat("float_point_percent", y / (float) screenHeight)
                    .putInt("mHintLocation", hintLocation)
                    .apply();
        } catch (Exception e) {
        }
    }

    private void onTouchDown(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        downRawX = event.getRawX();
        downRawY = event.getRawY() - statusBarHeight;

        rawX = event.getRawX();
        rawY = event.getRawY() - statusBarHeight;

        // A zero translation with fill-after replaces the half-hide animation, so the whole icon
        // is visible while the finger is down. Both branches build the same animation.
        hideTimer.cancel();
        TranslateAnimation animation;
        if (this.edge == LEFT) {
            animation = new TranslateAnimation(0, 0
                    , 0, 0);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(300);
        } else {
            animation = new TranslateAnimation(0, 0
                    , 0, 0);
            animation.setDuration(300);
            animation.setInterpolator(new LinearInterpolator());
        }
        animation.setFillAfter(true);
        iconView.startAnimation(animation);
    }

    private void onTouchMove(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY() - statusBarHeight;

        if (rawX != downRawX && rawY != downRawY) {
            this.onMove();
        }

        // The window origin is the finger position minus its offset in the icon. For example, raw
        // y 600 with a 60 px status bar and touchY 20 gives y 520.
        layoutParams.x = (int) (rawX - touchX);
        layoutParams.y = (int) (rawY - touchY);
        updateLayout();
    }


    private void init() {
        // Order matters here. The window parameters must exist before the view is added, the icon
        // view must exist before listeners attach, and iconSize must already be in pixels before
        // the timer halves it.
        initWindowParams();
        addFloatingView();
        bindListeners();
        startHideTimer();
    }

    private void initWindowParams() {
        windowManager = activity.getWindowManager();
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        // A fullscreen window has no status bar, so touch coordinates need no vertical correction.
        boolean enableFullscreen = (activity.getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enableFullscreen) {
            statusBarHeight = 0;
        } else {
            statusBarHeight = DisplayUtil.getStatusBarHeight(activity);
        }


        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888; // 背景透明
        // Not focusable, so key input and focus stay with the host activity.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        // Top-left gravity makes x and y plain offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Screen size and status bar height are set above this call because loadPosition depends
        // on both.
        int[] position = loadPosition();
        this.layoutParams.x = position[0];
        this.layoutParams.y = position[1];
        edge = position[2];

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private void addFloatingView() {
        // For example, 50 dp at a density of 3 becomes 150 px, which gives halfSize 75.
        iconSize = DisplayUtil.dp2px(activity, iconSize);

        rootView = LayoutInflater.from(activity).inflate(ResourcesId.inst().getId("layout", "game_relative_layout"), null);
        iconView = (ImageView) rootView.findViewById(ResourcesId.inst().getId("id", "icon"));

        windowManager.addView(rootView, layoutParams);
    }

    private void startHideTimer() {
        halfSize = iconSize / 2;
        hideTimer = new CountDownTimer(1000, 2000) {
            public void onTick(long millisUntilFinished) {
            }

            // Slides the icon by half its size past its edge and keeps it there through
            // fill-after, so the visible half serves as a handle.
            public void onFinish() {
                if (isDragging) {
                    return;
                }
                TranslateAnimation animation;
                if (edge == LEFT) {
                    animation = new TranslateAnimation(-halfSize, -halfSize
                            , 0, 0);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(300);
                } else {
                    animation = new TranslateAnimation(halfSize, halfSize, 0, 0);
                    animation.setDuration(300);
                    animation.setInterpolator(new LinearInterpolator());
                }
                animation.setFillAfter(true);
                iconView.startAnimation(animation);
                windowManager.updateViewLayout(rootView, layoutParams);
            }
        };
        hideTimer.start();
    }

    private void openBrowser() {
        try {
            Context context = activity;
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.setData(Uri.parse("https://sdk-home.example/game_sdk/fe/homePage")); // 目标网址
            intent.putExtra("use_anim", true);
            intent.putExtra("use_swipe", false);
            intent.putExtra("title", "今日游戏");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置标签
            context.startActivity(intent); // 打开指定的网址

            // The click is tracked only after the browser starts. If the start fails, tracking is
            // skipped and the exception is only printed.
            tracker.trackEvent(activity, "floating_btn", "btn_click");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the whole gesture, so a tap is detected by timing on
                // ACTION_UP rather than through the click listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        onTouchDown(event);
                        hideTimer.cancel();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Each release snaps the icon and saves its position before the tap check,
                        // even when the release opens the browser.
                        snapToEdge();
                        if (isClick()) {
                            openBrowser();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onTouchMove(event);
                        break;
                }
                return true;
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });
    }


    private void snapToEdge() {
        // The side is chosen by the finger's last x against the screen midpoint. On a 1080 px
        // screen, x 539 snaps left and x 540 snaps right.
        if (rawX < screenWidth / 2) {
            layoutParams.x = 0;
            edge = LEFT;
        } else {
            layoutParams.x = screenWidth + 100;
            edge = RIGHT;
        }

        // Restarting the timer hides the icon again one second after release.
        hideTimer.start();

        updateLayout();
        savePosition(layoutParams.x, layoutParams.y, edge);
    }


    private int[] loadPosition() {
        int[] position = new int[3];
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("float_point", Context.MODE_PRIVATE);
            }
            int x = prefs.getInt("float_point_x", -1);
            int y = prefs.getInt("float_point_y", -1);
            float yRatio = prefs.getFloat("float_point_percent", -1);
            int hint = prefs.getInt("mHintLocation", -1);
            // With no saved y, the icon goes a third of the way down the screen, offset by the
            // status bar. Otherwise a saved ratio takes precedence over the stored pixel y.
            if (y == -1) {
                y = screenHeight / 3 + statusBarHeight;
            } else if (yRatio != -1) {
                y = (int) (screenHeight * yRatio);
            }
            // With no saved side, the side follows the saved x. An unsaved x of -1 falls on LEFT.
            if (hint == -1) {
                if (x < screenWidth / 2) {
                    hint = LEFT;
                } else {
                    hint = RIGHT;
                }
            }

            // x is taken from the side rather than the stored value, so the icon starts flush
            // against its edge.
            position[0] = hint == LEFT ? 0 : screenWidth;
            position[1] = y;
            position[2] = hint;
        } catch (Exception e) {
        }
        // If reading fails, the array stays all zeros, which places the icon at the top-left on
        // the LEFT side.
        return position;
    }

    @Override
    public void onClick(View v) {
    }

    private boolean isClick() {
        // A press counts as a tap when released less than 150 ms after ACTION_DOWN, however far it
        // moved. A 100 ms press opens the browser and a 200 ms press does not.
        long timeInterval = System.currentTimeMillis() - touchDownTime;
        return timeInterval < 150L;
    }

    private void updateLayout() {
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    private void onMove() {
    }


    public void remove() {
        try {
            // Cancelling first keeps a pending onFinish from animating a view that is being
            // detached. Any exception during removal is ignored.
            hideTimer.cancel();
            onMove();
            windowManager.removeViewImmediate(rootView);
        } catch (Exception e) {
        }
    }
}
