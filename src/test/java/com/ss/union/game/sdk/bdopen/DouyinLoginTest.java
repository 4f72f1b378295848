package com.ss.union.game.sdk.bdopen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.BaseSdk;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Douyin login from the login select screen: the auth request, its answer at BdEntryActivity,
 * the code exchange with the server stand-in and the login result back at the game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DouyinLoginTest {
    private static SdkServer server;

    private MainActivityWebkit game;
    private Intent loginIntent;
    private MobileActivity loginScreen;
    private RecordingApi api;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    /**
     * The SpipeData and GameSdk singletons keep the first test's Application and its stored user:
     * give them this test's one and no user, as at app start.
     */
    @Before
    public void freshSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        field(SpipeData.class, "mInstance").set(null, null);
        SpipeData.init(app);
        field(BaseSdk.class, "context").set(GameSdk.getInstance(), app);
        server.announcements.clear();
    }

    @Test
    public void douyinLoginWithTheAppReachesTheGame() throws Exception {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = TTOpenApi.DOUYIN_PACKAGE;
        douyin.applicationInfo = new ApplicationInfo();
        douyin.applicationInfo.packageName = TTOpenApi.DOUYIN_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(douyin);
        openLoginSelect();

        Intent answer = tickAndClickDouyin();
        assertEquals("app auth when Douyin is installed", "[app]", api.sent.toString());
        Robolectric.buildActivity(BdEntryActivity.class, answer).setup();
        TestSupport.waitUntil(loginScreen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        Intent result = shadowOf(loginScreen).getResultIntent();
        long userId = result.getLongExtra("user_id", 0);
        AccountEndpoints.Account account = server.accounts.byToken(SpipeData.instance().getAccessToken());
        assertEquals("the code was exchanged for a Douyin session", "douyin", account.platform);
        assertEquals(account.userId, userId);
        assertEquals(account.openId, result.getStringExtra("open_id"));
        assertEquals(account.loginId, result.getStringExtra("login_id"));

        deliverToGame(result);
        assertEquals(String.valueOf(userId), game.loginUID);
        WebView webView = gameWebView();
        Object android = shadowOf(webView).getJavascriptInterface("android");
        Method gameStart = android.getClass().getMethod("GameStart");
        gameStart.setAccessible(true);
        gameStart.invoke(android);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDK.LoginFinish(\"" + userId + "\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void agreementComesFirstAndWithoutTheAppWebAuthIsSent() throws Exception {
        openLoginSelect();

        loginScreen.findViewById(R.id.dou_yin_login_ll).performClick();
        assertNull("nothing goes out unticked", shadowOf(loginScreen).peekNextStartedActivity());
        assertTrue(api.sent.isEmpty());
        assertEquals(loginScreen.getString(R.string.user_agreement_deny), ShadowToast.getTextOfLatestToast());

        Intent answer = tickAndClickDouyin();
        assertEquals("[web]", api.sent.toString());
        assertEquals(BdEntryActivity.class.getName(), answer.getComponent().getClassName());
    }

    @Test
    public void failedAnswerReportsItsCodeAndCodelessSuccessIsRefused() throws Exception {
        openLoginSelect();
        int seen = server.events.size();

        tickAndClickDouyin();
        SendAuth.Response failed = new SendAuth.Response();
        failed.errorCode = -2;
        answerAtEntry(failed);
        waitForLoginFailEvent(seen, "-2");
        settle();
        assertFalse(loginScreen.isFinishing());

        seen = server.events.size();
        loginScreen.findViewById(R.id.dou_yin_login_ll).performClick();
        assertNotNull(shadowOf(loginScreen).getNextStartedActivity());
        SendAuth.Response codeless = new SendAuth.Response();
        answerAtEntry(codeless);
        waitForLoginFailEvent(seen, "-11");
        settle();
        assertFalse("no login without a code", loginScreen.isFinishing());
    }

    /** Game screen → its login request → MobileActivity showing LoginSelectFragment, with the auth API recorded. */
    private void openLoginSelect() throws Exception {
        game = Robolectric.buildActivity(MainActivityWebkit.class).setup().get();
        TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        loginIntent = shadowOf(game).getNextStartedActivity();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginScreen = Robolectric.buildActivity(MobileActivity.class, loginIntent).setup().get();
        TestSupport.waitUntil(() -> selectFragment() != null && selectFragment().getView() != null);
        api = new RecordingApi(loginScreen);
        field(LoginSelectFragment.class, "openApi").set(selectFragment(), api);
    }

    private LoginSelectFragment selectFragment() {
        return (LoginSelectFragment) loginScreen.getSupportFragmentManager().findFragmentByTag("LoginSelectFragment");
    }

    /** Ticks the agreement, clicks Douyin; returns the stand-in's answer (started at BdEntryActivity). */
    private Intent tickAndClickDouyin() {
        loginScreen.findViewById(R.id.iv_user_agree).performClick();
        loginScreen.findViewById(R.id.dou_yin_login_ll).performClick();
        Intent answer = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(BdEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    /** The stand-in only answers successes: other answers are handed to the entry's onResp. */
    private static void answerAtEntry(SendAuth.Response response) {
        Robolectric.buildActivity(BdEntryActivity.class).setup().get().onResp(response);
    }

    private static void waitForLoginFailEvent(int from, String code) {
        TestSupport.waitUntil(() -> {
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
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Hands MobileActivity's result to the game's result fragment, as Android does when it
     * finishes. (receiveResult can't here: BdEntryActivity's plain start of MobileActivity
     * replaced Robolectric's record of the request.)
     */
    private void deliverToGame(Intent result) throws Exception {
        android.app.Fragment results = game.getFragmentManager().findFragmentByTag("ActivityResultFragment");
        String who = (String) field(android.app.Fragment.class, "mWho").get(results);
        shadowOf(game).internalCallDispatchActivityResult(who, loginIntent.getIntExtra("requestCode", -1),
                shadowOf(loginScreen).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView gameWebView() throws Exception {
        return (WebView) field(MainActivityWebkit.class, "mWebview").get(game);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Records which auth request the screen sends; the stand-in answers it as usual. */
    private static class RecordingApi extends TTOpenApi {
        final List<String> sent = new ArrayList<>();

        RecordingApi(Activity activity) {
            super(activity);
        }

        @Override
        public boolean sendAuthLogin(SendAuth.Request request) {
            sent.add("app");
            return super.sendAuthLogin(request);
        }

        @Override
        public boolean sendInnerWebAuthRequest(SendAuth.Request request) {
            sent.add("web");
            return super.sendInnerWebAuthRequest(request);
        }
    }
}
