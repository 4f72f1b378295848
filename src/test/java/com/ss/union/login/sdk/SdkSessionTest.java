/*
 * Tests SpipeData logout, the play-time posts of GamePlayTimeRecorder and the ArticleHost config
 * fetch that MobileActivity waits for, all against the shared SdkServer kept in server. Each test
 * starts logged out because the @Before method invalidates the SpipeData singleton; the logout and
 * play-time tests then log a guest in through TestSupport. Results are read back from
 * server.accounts and server.events. The config test swaps the /game_sdk/config route for one
 * blocked on a latch, and in a finally restores both the route and the fetched config, so later
 * tests see play_time_record true again.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ss.union.game.sdk.GamePlayTimeRecorder;
import com.ss.union.game.sdk.PlayTimeReporter;
import com.ss.union.game.sdk.SdkConfig;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.common.report.EventReporter;
import com.ss.union.stub.SdkServer;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue 4, part B: logout, play-time recording and the config fetched before the first flow. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
    /**
     * Static because it is set once in startServer and read by the static playTimeOf.
     */
    private static SdkServer server;
    private Application app;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void loggedOut() {
        app = RuntimeEnvironment.getApplication();
        // The singleton keeps its session across tests, so each test starts logged out.
        SpipeData.instance().invalidateSession();
    }

    @Test
    public void logoutEndsTheSessionAndHidesTheFloatingButtonAndTheNextLoginShowsLoginSelect() throws Exception {
        TestSupport.freshSdk();
        TestSupport.loginGuest(app);
        // Kept to check, after logout, that the server no longer knows this token.
        String token = SpipeData.instance().getAccessToken();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SsGameApi.onResume(game);
        // The floating button must be present here, or its absence after logout would prove
        // nothing.
        assertFalse(TestSupport.floatingButtons(game).isEmpty());

        // A one-element array lets the anonymous callback set a flag that the waitUntil lambda can
        // read, since captured locals must be effectively final.
        boolean[] done = new boolean[1];
        SpipeData.instance().loginOut(new LogoutCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(HttpException e) {
                fail("logout refused: " + e.getMessage());
            }
        });
        TestSupport.waitUntil(() -> done[0]);
        assertFalse(SpipeData.instance().isLogin());
        assertEquals("", SpipeData.instance().getOpenId());
        assertEquals("", SpipeData.instance().getAccessToken());
        // A null lookup shows logout also ended the session on the server, not only in SpipeData.
        assertNull(server.accounts.byToken(token));
        assertTrue(TestSupport.floatingButtons(game).isEmpty());

        // no auto login of the user who logged out (the server would refuse it as expired)
        LoginSteps next = LoginSteps.open();
        assertTrue(next.shown() instanceof LoginSelectFragment);
        // Two seconds are idled so a delayed toast from a refused auto login would have appeared;
        // none must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foregroundPlayTimeOfTheUserIsPostedToTheServer() throws Exception {
        String openId = TestSupport.loginGuest(app).openId;
        // The recorder is a once-per-process thread watching the first test's application:
        // start a new one for this test's application, with a new reporter.
        TestSupport.field(GamePlayTimeRecorder.class, "instance").set(null, null);
        TestSupport.field(PlayTimeReporter.class, "instance").set(null, null);
        GamePlayTimeRecorder.start2(app);
        Robolectric.buildActivity(Activity.class).setup(); // the game in the foreground

        // Each check idles the main looper five seconds, moving the Robolectric clock until a post
        // for this open id appears; the duration check below needs at least 15 recorded seconds.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return playTimeOf(openId) != null;
        });
        Map<String, String> post = playTimeOf(openId);
        // The post counts foreground time, sent with background 0.
        assertEquals("0", post.get("background"));
        assertTrue(post.get("duration"), Long.parseLong(post.get("duration")) >= 15);
    }

    @Test
    public void configIsFetchedBeforeTheFirstFlowIsShown() throws Exception {
        fetchConfig(); // no fetch of the SDK's start is still running
        // The stored config value is emptied so the later check reads only what this fetch stores.
        EventReporter.setConfigValue("");
        CountDownLatch answer = new CountDownLatch(1); // the server answers once the waiting screen is checked
        // The handler blocks up to ten seconds on the latch, keeping the request open while the
        // waiting screen is checked; if the latch is never counted down, the await times out and
        // the answer goes out anyway.
        server.route("/game_sdk/config", p -> {
            answer.await(10, TimeUnit.SECONDS);
            return SdkServer.success(new JSONObject().put("play_time_record", false));
        });
        try {
            shadowOf(app).grantPermissions(TestSupport.LOGIN_PERMISSIONS);
            Intent select = new Intent(app, MobileActivity.class)
                    .putExtra(MobileActivity.BUNDLE_FLOW_TYPE, MobileActivity.FLOW_LOGIN_SELECT_CODE);
            MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, select).setup().get();
            // While the config is outstanding, the progress view shows and no page is in the
            // container.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_view).getVisibility());
            assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            answer.countDown();

            TestSupport.waitUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
            assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginSelectFragment);
            assertEquals(View.GONE, screen.findViewById(R.id.progress_view).getVisibility());
            // The false from this route is both stored as the raw config value and applied to
            // SdkConfig.
            assertFalse(new JSONObject(EventReporter.getConfigValue()).getBoolean("play_time_record"));
            assertFalse(SdkConfig.getInstance().isPlayTimeRecordEnabled());
        } finally {
            // Counting down again does nothing if the latch is already at zero, and releases the
            // handler if an assertion failed earlier.
            answer.countDown();
            server.route("/game_sdk/config", p -> SdkServer.success(new JSONObject().put("play_time_record", true)));
            EventReporter.setConfigValue("");
            fetchConfig();
        }
    }

    /** Asks ArticleHost for the config and waits until its listeners are told. */
    private void fetchConfig() {
        // The listener is removed afterwards so later config fetches do not keep setting the flag
        // of a finished call.
        boolean[] told = new boolean[1];
        ArticleHost.ConfigListener listener = () -> told[0] = true;
        ArticleHost.getInstance().addConfigListener(listener);
        ArticleHost.getInstance().requestConfig(app);
        TestSupport.waitUntil(() -> told[0]);
        ArticleHost.getInstance().removeConfigListener(listener);
    }

    /**
     * Returns the first recorded event for this open id that carries a duration, or null; events
     * of other users or without a duration are skipped.
     */
    private static Map<String, String> playTimeOf(String openId) {
        for (Map<String, String> post : server.events) {
            if (openId.equals(post.get("open_id")) && post.containsKey("duration")) {
                return post;
            }
        }
        return null;
    }
}
