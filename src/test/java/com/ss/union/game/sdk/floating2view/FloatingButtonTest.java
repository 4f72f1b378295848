/*
 * Checks the floating button that MainActivityWebkit shows through FloatingViewManager after a
 * guest login: its place from saved preferences or defaults, what a tap and a drag do, and when it
 * is detached and attached again. Touches are built as screen points and then shifted by the
 * button window's LayoutParams position, as a finger over that window would be. The place is
 * stored in the "float_point" preferences, which the tests both seed and read back. Each test
 * starts logged out with the button hidden, and the server's events are counted to see the click
 * reported.
 */
package com.ss.union.game.sdk.floating2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Map;

/** Issue 6: the SDK's floating button on the game screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    /**
     * The data URI the browser intent opened by a tap must carry.
     */
    private static final String HOME = "https://sdk-home.example/game_sdk/fe/homePage";
    private Application app;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void loggedOut() {
        app = RuntimeEnvironment.getApplication();
        // Before each test the session is dropped and the button hidden, so one test's login and
        // button do not reach the next.
        SpipeData.instance().invalidateSession();
        FloatingViewManager.getInstance().hide();
    }

    @Test
    public void afterLoginTheGameShowsItAtItsSavedPlaceAndATapOpensTheHomePage() {
        // The expected place is x = screen width (mHintLocation 1, the right edge) and y = height
        // × 0.25 from the percent, not the saved 100 px; on an 800 px high screen that is y = 200.
        prefs().edit().putInt("float_point_x", 5).putInt("float_point_y", 100)
                .putFloat("float_point_percent", 0.25f).putInt("mHintLocation", 1).apply();
        TestSupport.loginGuest(app);
        MainActivityWebkit game = Robolectric.buildActivity(MainActivityWebkit.class).setup().get();
        View button = button(game);
        WindowManager.LayoutParams place = params(button);
        // the right edge, the saved height ratio of this screen
        assertEquals(width(game), place.x);
        assertEquals((int) (height(game) * 0.25f), place.y);

        int clicks = events("floating_btn", "btn_click");
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10); // at once: a tap is a press under 150 ms
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = startedBrowser(game);
        assertNotNull("a tap opens the browser", open);
        assertEquals(HOME, open.getDataString());
        assertEquals("今日游戏", open.getStringExtra("title"));
        // Polled because the click event reaches the server asynchronously; comparing with the
        // earlier count keeps out events from other tests.
        TestSupport.waitUntil(() -> events("floating_btn", "btn_click") == clicks + 1);
    }

    @Test
    public void draggedAndReleasedItSnapsToTheNearerEdgeAndSavesThePlace() throws Exception {
        TestSupport.loginGuest(app);
        MainActivityWebkit game = Robolectric.buildActivity(MainActivityWebkit.class).setup().get();
        View button = button(game);
        // The display width; releasing at width / 2 or more counts as the right half.
        int width = width(game);
        // the default place: the left edge, a third down
        assertEquals(0, params(button).x);
        assertEquals(height(game) / 3, params(button).y);

        // A release at width / 2 snaps right; the saved y of 190 is the release y of 200 less the
        // 10 px the grab point sat below the icon's top, and the percent is 190 / height.
        drag(button, width / 2, 200);
        assertTrue(params(button).x >= width);
        assertEquals(1, prefs().getInt("mHintLocation", -1));
        assertEquals(190, prefs().getInt("float_point_y", -1));
        assertEquals(190f / height(game), prefs().getFloat("float_point_percent", -1), 1e-6);

        // One pixel left of the middle snaps to the left edge (x 0, mHintLocation 0); the saved y
        // of 110 is 120 less the same 10 px offset.
        drag(button, width / 2 - 1, 120);
        assertEquals(0, params(button).x);
        assertEquals(0, prefs().getInt("mHintLocation", -1));
        assertEquals(110, prefs().getInt("float_point_y", -1));
        // Both drags were held 200 ms, longer than a tap allows, so no BrowserActivity may have
        // started.
        assertNull("a long press is no tap", startedBrowser(game));
    }

    @Test
    public void pauseHidesItAndResumeOrAnOrientationChangeAttachesItAgain() {
        ActivityController<MainActivityWebkit> controller = Robolectric.buildActivity(MainActivityWebkit.class).setup();
        MainActivityWebkit game = controller.get();
        assertTrue("not before login", TestSupport.floatingButtons(game).isEmpty());

        TestSupport.loginGuest(app);
        // Pausing and resuming after login is what brings the button up, since none was attached
        // at setup.
        controller.pause().resume();
        button(game);
        controller.pause();
        assertTrue(TestSupport.floatingButtons(game).isEmpty());
        controller.resume();
        View shown = button(game);

        // After the switch to landscape and a configuration change, a new button view is expected,
        // placed by default a third down the new, shorter height.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        View turned = button(game);
        assertNotSame(shown, turned);
        assertTrue(width(game) > height(game));
        assertEquals(height(game) / 3, params(turned).y);
    }

    // ---- helpers

    private SharedPreferences prefs() {
        return app.getSharedPreferences("float_point", Context.MODE_PRIVATE);
    }

    private static View button(Activity activity) {
        // Exactly one button must be attached; a second attach would fail here.
        assertEquals(1, TestSupport.floatingButtons(activity).size());
        return TestSupport.floatingButtons(activity).get(0);
    }

    private static WindowManager.LayoutParams params(View button) {
        return (WindowManager.LayoutParams) button.getLayoutParams();
    }

    private static int width(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    private static int height(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    /** Holds the icon 10 px in from its corner, drags it to (rawX, rawY) and lets go after 200 ms. */
    private static void drag(View button, int rawX, int rawY) throws InterruptedException {
        WindowManager.LayoutParams place = params(button);
        touch(button, MotionEvent.ACTION_DOWN, place.x + 10, place.y + 10);
        touch(button, MotionEvent.ACTION_MOVE, rawX, rawY);
        // The 200 ms sleep makes the press long enough to end as a drag, not a tap; the release
        // comes at the same point as the move.
        Thread.sleep(200);
        touch(button, MotionEvent.ACTION_UP, rawX, rawY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch on the icon at screen point (rawX, rawY); the icon sits at the window's place. */
    private static void touch(View button, int action, float rawX, float rawY) {
        WindowManager.LayoutParams place = params(button);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // The event is created at the screen point and then moved back by the window's place, so
        // its local coordinates are relative to the icon; a negative x is shifted as 0.
        event.offsetLocation(-Math.max(place.x, 0), -place.y);
        button.findViewById(R.id.icon).dispatchTouchEvent(event);
    }

    /** The next BrowserActivity the game started (the login screen it starts too is skipped). */
    private static Intent startedBrowser(Activity game) {
        Intent next;
        // Drains the started intents until it meets a BrowserActivity; drained ones, such as the
        // login screen, are gone for later calls.
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            if (BrowserActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static int events(String tag, String label) {
        int n = 0;
        // The list is copied before counting, as the server may add events while the loop runs.
        for (Map<String, String> event : new ArrayList<>(TestSupport.server().events)) {
            if (tag.equals(event.get("tag")) && label.equals(event.get("label"))) {
                n++;
            }
        }
        return n;
    }
}
