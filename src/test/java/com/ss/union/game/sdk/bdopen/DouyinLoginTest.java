/*
 * Tests login through the dou_yin_login_ll button on LoginSelectFragment: whether app or web auth
 * is sent, the answer arriving at BdEntryActivity, the result MobileActivity returns, and its
 * delivery to MainActivityWebkit. Each test must call openLoginSelect first, because it fills the
 * game, loginIntent, loginScreen and api fields the other helpers read. The fragment's auth API is
 * replaced by RecordingApi, which logs each request kind and then passes it on. Failures are
 * checked through the events SdkServer records; that list grows across tests, so it is searched
 * only from an index taken beforehand.
 */
package com.ss.union.game.sdk.bdopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.login.sdk.LoginSteps;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.stub.AccountEndpoints;
import com.ss.union.stub.SdkServer;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Douyin login from the login select screen: the auth request, its answer at BdEntryActivity,
 * the code exchange with the server stand-in and the login result back at the game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DouyinLoginTest {
    /**
     * Shared by all tests; its events and accounts accumulate, so checks look up by token or read
     * from a saved index.
     */
    private static SdkServer server;

    private MainActivityWebkit game;
    private Intent loginIntent;
    private MobileActivity loginScreen;
    private RecordingApi api;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void freshSdk() throws Exception {
        // Runs before each test, ahead of any screen being opened.
        TestSupport.freshSdk();
    }

    @Test
    public void douyinLoginWithTheAppReachesTheGame() throws Exception {
        // With the app installed, the screen must choose sendAuthLogin over the web request.
        TestSupport.installDouyin();
        openLoginSelect();

        Intent answer = tickAndClickDouyin();
        // sent gets one entry per call, so "[app]" means exactly one request, and it went through
        // sendAuthLogin.
        assertEquals("app auth when Douyin is installed", "[app]", api.sent.toString());
        Activity entry = Robolectric.buildActivity(BdEntryActivity.class, answer).setup().get();
        assertTrue("Douyin calls it from its own package", entry.getPackageManager().getActivityInfo(entry.getComponentName(), 0).exported);
        // BdEntryActivity passes the answer on to MobileActivity; the flags checked below make
        // Android reuse the waiting instance instead of stacking a new one.
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(MobileActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("brings the waiting login screen back", Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        // Finishing follows the code exchange with the server, so it is polled rather than
        // expected at once.
        TestSupport.waitUntil(loginScreen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        Intent result = shadowOf(loginScreen).getResultIntent();
        long userId = result.getLongExtra("user_id", 0);
        // The account is looked up by the access token SpipeData now holds, which ties the
        // returned ids to the server's record of that session.
        AccountEndpoints.Account account = server.accounts.byToken(SpipeData.instance().getAccessToken());
        assertEquals("the code was exchanged for a Douyin session", "douyin", account.platform);
        assertEquals(account.userId, userId);
        assertEquals(account.openId, result.getStringExtra("open_id"));
        assertEquals(account.loginId, result.getStringExtra("login_id"));

        // The result is delivered by hand before loginUID is read, because nothing else hands it
        // to the game here.
        deliverToGame(result);
        assertEquals(String.valueOf(userId), game.loginUID);
        WebView webView = TestSupport.webView(game);
        // Calling the page's GameStart makes the game answer through evaluateJavascript with the
        // stored user id, which runs once the looper is idled.
        TestSupport.js(webView, "GameStart");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDK.LoginFinish(\"" + userId + "\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void agreementComesFirstAndWithoutTheAppWebAuthIsSent() throws Exception {
        openLoginSelect();

        // With the agreement unticked, the click may only show the denial toast; no activity
        // starts and no request is sent.
        loginScreen.findViewById(R.id.dou_yin_login_ll).performClick();
        assertNull("nothing goes out unticked", shadowOf(loginScreen).peekNextStartedActivity());
        assertTrue(api.sent.isEmpty());
        assertEquals(loginScreen.getString(R.string.user_agreement_deny), ShadowToast.getTextOfLatestToast());

        // This test never calls TestSupport.installDouyin, so the web auth request is the one
        // expected.
        Intent answer = tickAndClickDouyin();
        assertEquals("[web]", api.sent.toString());
        assertEquals(BdEntryActivity.class.getName(), answer.getComponent().getClassName());
    }

    @Test
    public void failedAnswerReportsItsCodeAndCodelessSuccessIsRefused() throws Exception {
        openLoginSelect();
        // Index into the shared event list, so only events raised after this point are searched.
        int seen = server.events.size();

        tickAndClickDouyin();
        SendAuth.Response failed = new SendAuth.Response();
        // -2 is the errorCode of the failed answer; the fail event must carry it as the text "-2"
        // in ext_value.
        failed.errorCode = -2;
        answerAtEntry(failed);
        waitForLoginFailEvent(seen, "-2");
        settle();
        // settle gives a login that wrongly goes on time to finish the screen before this check.
        assertFalse(loginScreen.isFinishing());

        seen = server.events.size();
        // The agreement is still ticked from the first round, so one click sends again.
        loginScreen.findViewById(R.id.dou_yin_login_ll).performClick();
        assertNotNull(shadowOf(loginScreen).getNextStartedActivity());
        // A Response with no code set; the screen must report it as -11 and not exchange anything.
        SendAuth.Response codeless = new SendAuth.Response();
        answerAtEntry(codeless);
        waitForLoginFailEvent(seen, "-11");
        settle();
        assertFalse("no login without a code", loginScreen.isFinishing());
    }

    /** Game screen → its login request → MobileActivity showing LoginSelectFragment, with the auth API recorded. */
    private void openLoginSelect() throws Exception {
        // LoginSteps.open drives the game to its login request, and waitFor blocks until that
        // fragment is the one shown.
        LoginSteps steps = LoginSteps.open();
        steps.waitFor(LoginSelectFragment.class);
        game = steps.game;
        loginIntent = steps.request;
        loginScreen = steps.login;
        api = new RecordingApi(loginScreen);
        // Reflection swaps the shown fragment's openApi for the recorder, so later clicks go
        // through RecordingApi.
        TestSupport.field(LoginSelectFragment.class, "openApi").set(steps.shown(), api);
    }

    /** Ticks the agreement, clicks Douyin; returns the stand-in's answer (started at BdEntryActivity). */
    private Intent tickAndClickDouyin() {
        loginScreen.findViewById(R.id.iv_user_agree).performClick();
        loginScreen.findViewById(R.id.dou_yin_login_ll).performClick();
        // getNextStartedActivity removes the intent from the queue, so a later call sees only
        // newer starts.
        Intent answer = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(BdEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    /** The stand-in only answers successes: other answers are handed to the entry's onResp. */
    private static void answerAtEntry(SendAuth.Response response) {
        // A fresh BdEntryActivity is built without an intent, and the response is handed straight
        // to its onResp.
        Robolectric.buildActivity(BdEntryActivity.class).setup().get().onResp(response);
    }

    private static void waitForLoginFailEvent(int from, String code) {
        TestSupport.waitUntil(() -> {
            // Only events after index from are scanned; an event counts only if both its label and
            // ext_value match.
            for (Map<String, String> e : server.events.subList(from, server.events.size())) {
                if ("douyin_login_fail".equals(e.get("label")) && code.equals(e.get("ext_value"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Gives a wrongly sent request time to come back. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of idle plus a 20 ms sleep give about 300 ms for background replies to
        // reach and run on the main looper.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Hands MobileActivity's result to the game's result fragment, as Android does when it
     * finishes. (receiveResult can't here: Robolectric keeps one record per intent filter, and
     * BdEntryActivity's start of MobileActivity replaced that of the request.)
     */
    private void deliverToGame(Intent result) throws Exception {
        android.app.Fragment results = game.getFragmentManager().findFragmentByTag("ActivityResultFragment");
        // mWho is the fragment's internal id; dispatching under it sends the result to that
        // fragment rather than to the activity.
        String who = (String) TestSupport.field(android.app.Fragment.class, "mWho").get(results);
        // The request code is read from the extra the game put in its login intent, or -1 if it is
        // absent.
        shadowOf(game).internalCallDispatchActivityResult(who, loginIntent.getIntExtra("requestCode", -1),
                shadowOf(loginScreen).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records which auth request the screen sends; the stand-in answers it as usual. */
    private static class RecordingApi extends TTOpenApi {
        /**
         * One entry per send, in call order: "app" or "web".
         */
        final List<String> sent = new ArrayList<>();

        RecordingApi(Activity activity) {
            super(activity);
        }

        @Override
        public boolean sendAuthLogin(SendAuth.Request request) {
            sent.add("app");
            // super is still called, so the usual answer to the request still comes back.
            return super.sendAuthLogin(request);
        }

        @Override
        public boolean sendInnerWebAuthRequest(SendAuth.Request request) {
            sent.add("web");
            return super.sendInnerWebAuthRequest(request);
        }
    }
}
