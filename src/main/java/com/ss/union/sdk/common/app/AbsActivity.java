package com.ss.union.sdk.common.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's activities. init() runs once the content view is set (BaseActivity sets it in
 * onCreate), so subclasses can look their views up there.
 */
public class AbsActivity extends FragmentActivity {
    private boolean active;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        init();
    }

    /**
     * Set-up after the content view exists; subclasses call super.
     */
    public void init() {
    }

    /**
     * True between onResume and onPause, while the activity is in front of the user.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }
}
