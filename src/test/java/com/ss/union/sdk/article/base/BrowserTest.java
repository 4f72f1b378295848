/*
 * Drives BrowserActivity through Robolectric to check how the intent sets the title, the Referer
 * header and the loaded URL, how back and the close text finish the screen, that an unusable link
 * finishes it before any page fragment is added, and how use_swipe and swipe_mode decide which
 * fling goes back. The static helpers build and open the browser, reach the WebView inside its
 * BrowserFragment, read a text view and simulate a fling; WebJsBridgeTest reuses them. Go-back
 * counts come from the WebView shadow, so canGoBack is set by hand before each gesture.
 */
package com.ss.union.sdk.article.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.jsbridge.BrowserFragment;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 6: the in-app browser screen: title, close, back, invalid links, swipe settings. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Pages at this address get app info from the bridge; WebJsBridgeTest relies on that.
     */
    static final String PAGE = "https://sdk-home.example/game_sdk/fe/page";

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void titleComesFromTheIntentOrTheDefaultAndTheCloseTextFinishes() {
        BrowserActivity titled = open(browserIntent(PAGE).putExtra("title", "活动")
                .putExtra("referer", "https://ref.example/"));
        // The title extra wins over the default, and referer goes out as the Referer header of the
        // first load.
        assertEquals("活动", text(titled, R.id.title));
        WebView web = webView(titled);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://ref.example/", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        BrowserActivity plain = open(browserIntent(PAGE));
        assertEquals("浏览器", text(plain, R.id.title));
        assertFalse(plain.isFinishing());
        // The right-hand text acts as close and finishes the activity.
        plain.findViewById(R.id.right_text).performClick();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void backGoesBackInTheWebViewBeforeClosing() {
        BrowserActivity browser = open(browserIntent(PAGE));
        WebView web = webView(browser);
        shadowOf(web).setCanGoBack(true);
        // While the WebView can go back, both the system back and the back button go back in it,
        // giving two calls, and the screen stays open.
        browser.onBackPressed();
        browser.findViewById(R.id.back).performClick();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Once the WebView cannot go back, back finishes the screen without another goBack call.
        browser.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void anInvalidLinkClosesTheScreenAtOnce() {
        // No data, a non-web scheme and an https link with no host each finish the screen during
        // creation; no browser fragment is added and the title keeps its default.
        for (String link : new String[]{null, "sslocal://webview", "https://"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
            if (link != null) {
                intent.setData(Uri.parse(link));
            }
            BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
            assertTrue(String.valueOf(link), browser.isFinishing());
            assertNull(browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment));
            assertEquals("浏览器", text(browser, R.id.title));
        }
    }

    @Test
    public void swipeGoesBackAsUseSwipeAndSwipeModeSay() {
        // use_swipe: a left fling goes back, a right one does not
        BrowserActivity swipe = open(browserIntent(PAGE).putExtra("use_swipe", true));
        assertEquals(1, flings(swipe, -1));
        assertEquals(0, flings(swipe, 1));
        // mode 2 is like use_swipe; mode 1 disallows swipe-to-back, so only a right fling goes back
        assertEquals(1, flings(open(browserIntent(PAGE).putExtra("swipe_mode", 2)), -1));
        BrowserActivity mode1 = open(browserIntent(PAGE).putExtra("swipe_mode", 1));
        assertEquals(0, flings(mode1, -1));
        assertEquals(1, flings(mode1, 1));
        // neither: no swipe at all
        BrowserActivity none = open(browserIntent(PAGE));
        assertEquals(0, flings(none, -1) + flings(none, 1));
    }

    // ---- helpers shared with WebJsBridgeTest

    static Intent browserIntent(String url) {
        // The URL goes in the intent's data, which is where BrowserActivity reads the page to
        // load.
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).setData(Uri.parse(url));
    }

    static BrowserActivity open(Intent intent) {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // setup runs the activity to resumed; idling then runs work posted during creation before
        // callers look at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    static WebView webView(BrowserActivity browser) {
        // The cast needs a BrowserFragment in browser_fragment, so this suits only screens opened
        // with a valid link.
        return ((BrowserFragment) browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment)).webView;
    }

    static String text(BrowserActivity browser, int id) {
        return ((TextView) browser.findViewById(id)).getText().toString();
    }

    /**
     * Flings across the swipe overlay (direction -1 left, 1 right) while the page can go back, and
     * returns how many times that made the WebView go back.
     */
    static int flings(BrowserActivity browser, int direction) {
        WebView web = webView(browser);
        shadowOf(web).setCanGoBack(true);
        int before = shadowOf(web).getGoBackInvocations();
        View overlay = browser.findViewById(R.id.swipe_overlay);
        // Example: direction -1 goes from x 250 through 140 to 30, and direction 1 from 30 through
        // 140 to 250, a 220-pixel horizontal move with only 4 pixels of vertical drift.
        float from = direction < 0 ? 250 : 30;
        float step = direction * 110;
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, from + step, 102, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, from + 2 * step, 104, 0));
        // Idling runs any go-back posted by the gesture before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getGoBackInvocations() - before;
    }
}
