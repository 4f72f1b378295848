/*
 * Robolectric tests of the splash screen and of both game screens, one on the system WebView and
 * one on the X5 WebView. Each test opens a screen through setup(), then drives it the way the page
 * would, by calling the `android` JavaScript object through TestSupport.js, by keys or by
 * lifecycle steps. Results are read from the last evaluated JavaScript, visible views, log entries
 * and started activities. Time is moved by running the paused main looper to a point counted from
 * before the screen was built. Each test starts logged out and clears the login status afterwards.
 */
package com.example.carson_ho.webview_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.carson_ho.webview_demo.ttad.TTAdUtil;
import com.example.carson_ho.webview_demo.ttad.listener.RewardVideoListener;
import com.ss.union.login.sdk.app.SpipeData;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issue 2: the splash, and the two game screens (MainActivityWebkit on the system WebView,
 * MainActivity on the X5 WebView) with their JavaScript interface, keys and lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * assertLoadsTheGame compares the last loaded URL to this exactly.
     */
    private static final String GAME_URL = "file:///android_asset/web/index.html";
    /**
     * The multi-screen tests loop over this list, so each check runs on both screens; messages
     * carry the simple name to tell which one failed.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(MainActivityWebkit.class, MainActivity.class);

    @BeforeClass
    public static void startServer() {
        // Started once, before any test of the class.
        TestSupport.server();
    }

    @Before
    public void loggedOut() {
        // No session at the start, so the floating view stays absent unless a test logs in.
        SpipeData.instance().invalidateSession();
    }

    @After
    public void logOut() {
        // Saving an empty login status with false undoes the login that the pause and resume test
        // sets up.
        SpipeData.instance().saveLoginStatus(RuntimeEnvironment.getApplication(), "", false);
    }

    @Test
    public void splashOpensTheWebkitGameScreenAfterOneSecond() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Read before building, because the delay starts in onCreate and setup() itself moves the
        // clock on.
        long created = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(FirstActivity.class, launcher).setup().get();
        View content = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof ImageView);
        // The splash's only content is an ImageView whose background comes from that drawable
        // resource.
        assertEquals(R.drawable.jiankang, shadowOf(content.getBackground()).getCreatedFromResId());

        // Nothing is started at 900 ms, the webkit screen is started by 1 200 ms, which brackets a
        // one-second delay.
        idleUntil(created + 900);
        // peek leaves the intent queued, so the later getNextStartedActivity still sees the start.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idleUntil(created + 1_200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivityWebkit.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashThatIsNotTheTaskRootFinishesAndStartsNothing() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class, launcher);
        // Set before setup() so that onCreate already sees a task in which the splash is not the
        // root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        Activity splash = controller.setup().get();
        assertTrue(splash.isFinishing());
        // Running well past the delay shows that no start was merely postponed.
        idle(1_200);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void bothScreensLoadTheGameUnderTheLoadingOverlayThatGameStartRemoves() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity game = open(screen);
            ViewGroup content = game.findViewById(android.R.id.content);
            ViewGroup overlay = overlay(game);
            // Exactly two children: the web view first, the loading overlay drawn above it.
            assertEquals(screen.getSimpleName(), 2, content.getChildCount());
            // For MainActivity the child is the X5 view itself, not the system WebView beneath it.
            assertSame(game instanceof MainActivity ? ((MainActivity) game).mWebview : webView(game), content.getChildAt(0));
            assertSame(overlay, content.getChildAt(1));
            assertTrue(TestSupport.visibleTexts(overlay).contains(game.getString(R.string.loading_tip)));
            assertLoadsTheGame(game);

            // GameStart detaches the overlay, leaves it invisible and takes its text view out of
            // the window.
            js(game, "GameStart");
            assertNull(screen.getSimpleName(), overlay.getParent());
            assertEquals(View.INVISIBLE, overlay.getVisibility());
            assertNull(game.findViewById(R.id.textView2));
        }
    }

    @Test
    public void videoAdPlaysTheRewardVideoAndTellsTheGameOnClose() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity game = open(screen);
            js(game, "videoAD", 3);
            // No close button at 299 ms, one at 300 ms: the ad shows 300 ms after the call.
            idle(299);
            assertNull(screen.getSimpleName(), button(game, "关闭"));
            idle(1);
            assertTrue(visibleTexts(game).contains("激励视频广告"));
            button(game, "关闭").performClick();
            assertFalse(visibleTexts(game).contains("激励视频广告"));
            // Closing a played ad makes the screen evaluate SDK.AdSuccess().
            assertEquals("SDK.AdSuccess();", shadowOf(webView(game)).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void aVideoClosedBeforeItsRewardTellsTheGameNothing() throws Exception {
        // Puts a stub into the private singleton field that closes at once; the finally block sets
        // the field back to null so later tests do not get the stub.
        Field instance = TestSupport.field(TTAdUtil.class, "instance");
        instance.set(null, new TTAdUtil() {
            @Override
            public void showRewardVideoAd(Activity activity, String codeId, int orientation, RewardVideoListener listener) {
                listener.onClose();
            }
        });
        try {
            for (Class<? extends Activity> screen : SCREENS) {
                Activity game = open(screen);
                js(game, "videoAD", 3);
                idle(300);
                // Only screenOn is evaluated, no success call reaches the page.
                assertEquals(screen.getSimpleName(), "platfromsdk.screenOn();", shadowOf(webView(game)).getLastEvaluatedJavascript());
            }
        } finally {
            instance.set(null, null);
        }
    }

    @Test
    public void bothScreensPingOffTheMainThread() {
        PrintStream out = System.out;
        List<Thread> pings = new CopyOnWriteArrayList<>();
        // Records the thread of every printed line starting with "------result", which both
        // screens print for their ping.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("------result")) {
                    pings.add(Thread.currentThread());
                }
                super.println(line);
            }
        });
        try {
            for (Class<? extends Activity> screen : SCREENS) {
                open(screen);
            }
            // The pings finish on other threads, so this polls until both screens have printed.
            TestSupport.waitUntil(() -> pings.size() == 2);
        } finally {
            // Restored even when the wait fails, so later tests print normally.
            System.setOut(out);
        }
        // Neither ping ran on the main looper's thread.
        assertFalse(pings.contains(Looper.getMainLooper().getThread()));
    }

    @Test
    public void showBannerAndCloseBanner() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity game = open(screen);
            js(game, "showBanner", 1);
            assertTrue(screen.getSimpleName(), visibleTexts(game).contains("广告"));
            js(game, "closebanner");
            assertFalse(screen.getSimpleName(), visibleTexts(game).contains("广告"));
        }
    }

    @Test
    public void statisticsAndMissionsReachTalkingData() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity game = open(screen);
            String id = screen.getSimpleName() + "#";
            js(game, "tongji", "event_" + id);
            js(game, "onBegin", "m_" + id);
            js(game, "onCompleted", "m_" + id);
            js(game, "onFailed", "m_" + id, "boss");
            List<String> logs = new ArrayList<>();
            // The id holds the screen name and "#", so entries from the other screen's pass are
            // skipped; cutting at " appId=" makes the comparison ignore the app id part.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingDataGA")) {
                if (item.msg.contains(id)) {
                    logs.add(item.msg.substring(0, item.msg.indexOf(" appId=")));
                }
            }
            assertEquals(Arrays.asList("event event_" + id, "mission begin m_" + id,
                    "mission completed m_" + id, "mission failed m_" + id + " cause=boss"), logs);
            // showGGBtn answers true to the page.
            assertEquals(true, js(game, "showGGBtn", 1));
        }
    }

    @Test
    public void backAsksTheGameToQuitAndVolumeKeysStepTheMusicVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starting at max / 2 keeps one step up and two steps down in range; for a maximum of 15
        // the volume goes 7, 8, then 6.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity game = open(screen);
            key(game, KeyEvent.KEYCODE_BACK);
            // Back does not finish the screen; it asks the page through SDK.quitWindow().
            assertEquals(screen.getSimpleName(), "SDK.quitWindow();", shadowOf(webView(game)).getLastEvaluatedJavascript());

            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
            key(game, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            key(game, KeyEvent.KEYCODE_VOLUME_DOWN);
            key(game, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(max / 2 - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Test
    public void pauseAndResumeTellTheGameAndHideAndShowTheSdkFloatingView() {
        for (Class<? extends Activity> screen : SCREENS) {
            // The SDK's floating view shows for a logged-in user only.
            SpipeData.instance().saveLoginStatus(RuntimeEnvironment.getApplication(), "", true);
            // Built after logging in, so the screen sees the login while it is created.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Activity game = controller.get();
            assertEquals(screen.getSimpleName(), 1, TestSupport.floatingButtons(game).size());

            controller.pause();
            assertEquals("platfromsdk.screenOff();", shadowOf(webView(game)).getLastEvaluatedJavascript());
            // Pausing removes the floating view and resuming adds it back.
            assertEquals(0, TestSupport.floatingButtons(game).size());

            controller.resume();
            assertEquals("platfromsdk.screenOn();", shadowOf(webView(game)).getLastEvaluatedJavascript());
            assertEquals(1, TestSupport.floatingButtons(game).size());
            // Paused again, which removes the floating view before the next screen is built.
            controller.pause();
        }
    }

    @Test
    public void loadingTextTurnsToTheNetworkWarningAfter30Seconds() {
        for (Class<? extends Activity> screen : SCREENS) {
            long created = SystemClock.uptimeMillis();
            Activity game = open(screen);
            TextView text = overlay(game).findViewById(R.id.textView2);
            // Still the loading tip at 29 s; by 30.2 s the network warning is shown, so the switch
            // happens at 30 s after onCreate.
            idleUntil(created + 29_000);
            assertEquals(screen.getSimpleName(), game.getString(R.string.loading_tip), text.getText().toString());
            idleUntil(created + 30_200);
            assertEquals("网络不给力，请检查网络后重试", text.getText().toString());
            assertTrue(text.isShown());
        }
    }

    // ---- shared by both screens

    private static Activity open(Class<? extends Activity> screen) {
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void assertLoadsTheGame(Activity game) {
        WebView web = webView(game);
        assertEquals(GAME_URL, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("android"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    /** The system WebView: MainActivityWebkit's own, or the one under MainActivity's X5 WebView. */
    private static WebView webView(Activity game) {
        // MainActivity's X5 view is cast to the system WebView that its getView() returns here.
        return game instanceof MainActivity ? (WebView) ((MainActivity) game).mWebview.getView()
                : ((MainActivityWebkit) game).mWebview;
    }

    private static ViewGroup overlay(Activity game) {
        return game instanceof MainActivity ? ((MainActivity) game).vg : ((MainActivityWebkit) game).vg;
    }

    /** Calls a method of the page's `android` object as the game's JavaScript would. */
    private static Object js(Activity game, String name, Object... args) throws Exception {
        // Returns whatever the called method returns, e.g. true for showGGBtn.
        return TestSupport.js(webView(game), name, args);
    }

    private static void key(Activity game, int keyCode) {
        // onKeyDown is called directly, then the main looper runs so that work the key posted has
        // happened before any assertion.
        game.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> visibleTexts(Activity game) {
        return TestSupport.visibleTexts(game.getWindow().getDecorView());
    }

    /**
     * The first shown Button whose text matches, or null when there is none, which lets tests
     * assert that a button is absent.
     */
    private static Button button(Activity game, String text) {
        ArrayList<View> views = new ArrayList<>();
        game.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (v instanceof Button && v.isShown()) {
                return (Button) v;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until {@code time}. The delays start in onCreate, and setup() moves the
     * clock on (frames; a second for the overlay's endless animation), so times count from before it.
     */
    private static void idleUntil(long time) {
        idle(time - SystemClock.uptimeMillis());
    }

    /**
     * Moves the paused main looper's clock on by millis and runs every task that falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
