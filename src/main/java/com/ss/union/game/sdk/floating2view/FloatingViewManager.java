package com.ss.union.game.sdk.floating2view;

import android.app.Activity;

/**
 * Keeps the one floating button of the SDK. show attaches a new button to the given activity's
 * window, removing the earlier one first; hide removes it.
 */
public class FloatingViewManager {
    private static FloatingViewManager instance;

    private FloatingButton floatingButton;

    private FloatingViewManager() {
    }

    public static synchronized FloatingViewManager getInstance() {
        if (instance == null) {
            instance = new FloatingViewManager();
        }
        return instance;
    }

    /**
     * The button belongs to one activity window, so showing it on another activity re-creates it
     * there. Must run on the main thread.
     */
    public void show(Activity activity) {
        hide();
        floatingButton = new FloatingButton(activity);
    }

    public void hide() {
        if (floatingButton != null) {
            floatingButton.remove();
            floatingButton = null;
        }
    }
}
