package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that watches its touches for a horizontal fling and reports it to an
 * OnSwipeListener. The children still receive every touch.
 */
public class SwipeOverlayFrameLayout extends FrameLayout {

    public interface OnSwipeListener {
        /** The finger flung towards the left; true if handled. */
        boolean onSwipeLeft();

        /** The finger flung towards the right; true if handled. */
        boolean onSwipeRight();
    }

    private OnSwipeListener onSwipeListener;
    private boolean swipeEnabled = true;
    private GestureDetector gestureDetector;
    /** Shortest horizontal distance of a swipe, 50 dp in pixels. */
    private float minSwipeDistance;

    public SwipeOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        minSwipeDistance = 50 * context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Horizontal only: the sideways distance must be long and twice the vertical one.
                if (Math.abs(dx) < minSwipeDistance || Math.abs(dx) < 2 * Math.abs(dy)) {
                    return false;
                }
                return dx < 0 ? onSwipeListener.onSwipeLeft() : onSwipeListener.onSwipeRight();
            }
        });
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    /** While disabled, touches pass through unwatched. Enabled by default. */
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeEnabled && onSwipeListener != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
