/*
 * Runs the login screens that tryLogin opens against the shared test server, each test starting
 * from TestSupport.freshSdk. LoginSteps opens the login activity from a game activity and exposes
 * the shown fragment, its texts and clicks. The flows covered are announcements shown before login
 * select, the agreement checkbox that blocks every login option, guest login through to the game
 * page's JavaScript, and phone login with its countdown and captcha. Server state a test adds,
 * such as announcements or a device id, is removed or made unique so it does not leak into other
 * tests.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.dialog.CaptchaDialog;
import com.ss.union.login.sdk.fragment.AnnounceFragment;
import com.ss.union.login.sdk.fragment.BindTelTipsFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.SmsCodeFlow;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.stub.AccountEndpoints;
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

/**
 * The login flows started by the game screen's tryLogin, against the SDK server stand-in:
 * announcements, login select, guest login, phone login with its code countdown and captcha.
 * Each test starts from a fresh SDK (TestSupport.freshSdk) and its own device id or numbers, so
 * the order of tests does not matter.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @BeforeClass
    public static void startServer() {
        // Starts the shared server once per class; the tests reach it through LoginSteps.server().
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        // Resets the SDK before each test, so sessions and stored users do not carry over.
        TestSupport.freshSdk();
    }

    @Test
    public void announcementsAreShownOneByOneThenLoginSelect() throws Exception {
        // Only the second announcement has a link_url, so only it is expected to open a link.
        JSONObject first = new JSONObject().put("title", "停服维护公告").put("content", "<p>今晚维护</p>").put("button_text", "知道了");
        JSONObject second = new JSONObject().put("title", "新版本活动").put("content", "<p>活动开启</p>").put("button_text", "好的")
                .put("link_url", "https://update.example/app");
        LoginSteps.server().announcements.add(first);
        LoginSteps.server().announcements.add(second);
        LoginSteps s;
        try {
            // The announcements are read when the screen opens, so they are removed right after;
            // the later open at the end of the test then sees none.
            s = LoginSteps.open();
        } finally {
            LoginSteps.server().announcements.remove(first);
            LoginSteps.server().announcements.remove(second);
        }
        assertTrue(s.shown() instanceof AnnounceFragment);
        assertTrue(s.texts().toString(), s.texts().contains("停服维护公告"));
        // Closing the first announcement replaces it with the next one of the same fragment type.
        s.click(R.id.close_dialog);
        s.waitFor(AnnounceFragment.class);
        assertTrue(s.texts().toString(), s.texts().contains("新版本活动"));
        // several browsers, none the default, no stock browser: the system chooser opens the link
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        // The only handler for the link is the system package "android", so the started intent
        // must carry no component and the system chooser picks the app.
        shadowOf(s.login.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://update.example/app")), chooser);
        s.click(R.id.announce_update);
        Intent update = shadowOf(s.login).getNextStartedActivity();
        assertEquals("https://update.example/app", update.getDataString());
        assertNull(update.getComponent());
        s.click(R.id.close_dialog);
        s.waitFor(LoginSelectFragment.class);

        // no announcements: the login screen comes first
        assertTrue(LoginSteps.open().shown() instanceof LoginSelectFragment);
    }

    @Test
    public void agreementGatesEveryOptionAndItsLinkOpensTheBrowser() {
        LoginSteps s = LoginSteps.open();
        assertTrue(s.shown() instanceof LoginSelectFragment);
        // Each of the three login options must only toast and start nothing until the agreement is
        // ticked.
        for (int option : new int[]{R.id.visitor_login_tv, R.id.mobile_login_rl, R.id.dou_yin_login_ll}) {
            ShadowToast.reset();
            s.click(option);
            assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
            assertTrue(s.shown() instanceof LoginSelectFragment);
            assertEquals(null, shadowOf(s.login).getNextStartedActivity());
        }

        // The agreement text itself stays clickable and opens the in-app browser on the agreement
        // page.
        s.click(R.id.tv_user_agree);
        Intent browser = shadowOf(s.login).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getDataString(), browser.getDataString().contains("user_agreement"));

        // Ticking the box unblocks the options; phone login then opens the SMS code flow.
        s.click(R.id.iv_user_agree);
        s.click(R.id.mobile_login_rl);
        s.waitFor(SmsCodeFlow.class);
    }

    @Test
    public void guestLoginReachesTheGameWithItsUid() throws Exception {
        // a device of its own, so no earlier binding of this device's guest interferes
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "guest-" + System.nanoTime());
        LoginSteps s = LoginSteps.open();
        s.click(R.id.iv_user_agree);
        s.click(R.id.visitor_login_tv);
        // After a guest login the bind tips are shown, and the server must hold a guest account
        // for the new token.
        s.waitFor(BindTelTipsFragment.class);
        AccountEndpoints.Account guest = LoginSteps.server().accounts.byToken(SpipeData.instance().getAccessToken());
        assertEquals("guest", guest.platform);
        assertTrue(SpipeData.instance().isVisitorLogin());

        // Declining to bind still finishes the login as successful.
        s.click(R.id.visitor_bind_NO);
        assertTrue(s.login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s.login).getResultCode());
        // Floating buttons appear on the game screen only once the login result is delivered.
        assertTrue(TestSupport.floatingButtons(s.game).isEmpty());
        s.deliverResult();
        assertFalse(TestSupport.floatingButtons(s.game).isEmpty());
        String uidJs = "SDK.LoginFinish(\"" + guest.userId + "\");";
        WebView web = TestSupport.webView(s.game);
        // The user id is not yet sent to the page; it goes only after the page signals GameStart.
        assertFalse(uidJs.equals(shadowOf(web).getLastEvaluatedJavascript()));

        TestSupport.js(web, "GameStart");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uidJs, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void phoneLoginWithTheSentCode() {
        String mobile = "13700004101";
        LoginSteps s = openSmsCodeFlow(mobile);
        requestCode(s);
        // The button stays disabled for the whole countdown, and after 60 s it shows its first
        // label again.
        assertFalse(s.view(R.id.flow_send_code).isEnabled());
        String code = LoginSteps.server().accounts.lastCode(mobile);
        assertNotNull(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", s.text(R.id.flow_send_code));
        assertTrue(s.view(R.id.flow_send_code).isEnabled());

        ((EditText) s.view(R.id.flow_code_input)).setText(code.equals("000000") ? "111111" : "000000");
        s.click(R.id.flow_submit);
        TestSupport.waitUntil(() -> s.view(R.id.flow_error).getVisibility() == View.VISIBLE);
        assertEquals("验证码错误", s.text(R.id.flow_error));
        assertFalse(s.login.isFinishing());

        ((EditText) s.view(R.id.flow_code_input)).setText(code);
        s.click(R.id.flow_submit);
        TestSupport.waitUntil(s.login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s.login).getResultCode());
        AccountEndpoints.Account account = LoginSteps.server().accounts.byToken(SpipeData.instance().getAccessToken());
        assertEquals(mobile, account.mobile);
        // The result intent carries the same user id as the server account of the new token.
        assertEquals(account.userId, shadowOf(s.login).getResultIntent().getLongExtra("user_id", 0));
    }

    @Test
    public void thirdCodeRequestWithinAMinuteAsksForTheCaptcha() {
        String mobile = "13700004102";
        LoginSteps s = openSmsCodeFlow(mobile);
        // Two codes, each followed by a full countdown, set up the third request that the server
        // answers with a captcha.
        requestCode(s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        requestCode(s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        String second = LoginSteps.server().accounts.lastCode(mobile);

        s.click(R.id.flow_send_code);
        SmsCodeFlow flow = (SmsCodeFlow) s.shown();
        TestSupport.waitUntil(() -> flow.getChildFragmentManager().findFragmentByTag("captcha") != null);
        DialogFragment captcha = (DialogFragment) flow.getChildFragmentManager().findFragmentByTag("captcha");
        assertTrue(captcha instanceof CaptchaDialog);
        assertTrue(captcha.getDialog().isShowing());
        // The third request sent no code; the last code is still the second one.
        assertEquals(second, LoginSteps.server().accounts.lastCode(mobile));

        // the typed captcha goes with a new request, which sends the code
        ((EditText) captcha.getDialog().findViewById(R.id.captcha_edit)).setText(LoginSteps.server().accounts.captchaText(mobile));
        captcha.getDialog().findViewById(R.id.ok).performClick();
        TestSupport.waitUntil(() -> s.text(R.id.flow_send_code).endsWith("秒后重新获取"));
        assertFalse(captcha.isAdded());
        // Once the code has been sent, the server no longer holds a captcha for the number.
        assertEquals(null, LoginSteps.server().accounts.captchaText(mobile));
    }

    @Test
    public void aCaptchaDialogWithoutItsListenerIgnoresRefresh() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A null listener: the refresh button must leave the dialog open without calling anything.
        CaptchaDialog captcha = CaptchaDialog.newInstance("", 1, null);
        captcha.show(host.getSupportFragmentManager(), "captcha");
        // Runs the pending show transaction, so getDialog() returns the dialog before the click.
        host.getSupportFragmentManager().executePendingTransactions();
        captcha.getDialog().findViewById(R.id.change_btn).performClick();
        assertTrue(captcha.getDialog().isShowing());
    }

    /** Login select (agreement ticked) → phone login, with the number typed in. */
    private static LoginSteps openSmsCodeFlow(String mobile) {
        LoginSteps s = LoginSteps.open();
        s.click(R.id.iv_user_agree);
        s.click(R.id.mobile_login_rl);
        s.waitFor(SmsCodeFlow.class);
        ((EditText) s.view(R.id.flow_mobile_input)).setText(mobile);
        return s;
    }

    /** "获取验证码" and its reply: the 60 s countdown runs. */
    private static void requestCode(LoginSteps s) {
        s.click(R.id.flow_send_code);
        TestSupport.waitUntil(() -> s.text(R.id.flow_send_code).endsWith("秒后重新获取"));
        // The countdown label starts at 60 seconds.
        assertEquals("60秒后重新获取", s.text(R.id.flow_send_code));
    }
}
