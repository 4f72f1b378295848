/*
 * Drives three MobileActivity flows against the shared test server: binding a phone from a guest's
 * bind tips, the identity check that tryPay opens for an unverified guest, and a denied login
 * permission. Each test begins logged out, with the session dropped in loggedOut, and ends with
 * the verify listener cleared. Screens are built with Robolectric, and asynchronous replies are
 * awaited with TestSupport.waitUntil. The helper submitWithCode reads the SMS code the server
 * recorded, and verifyFails checks that a failed check both shows its toast and hides the progress
 * view.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.ConfirmDialog;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.stub.SdkServer;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Issue 4, part B: phone binding, the identity check before pay, and a refused phone permission. */
@RunWith(RobolectricTestRunner.class)
public class BindAndVerifyTest {
    /**
     * Route key of the identity check, used to swap in a broken endpoint for one attempt and then
     * restore it.
     */
    private static final String VERIFY = "/game_sdk/account/id_verify";
    /**
     * One server for the whole class; its account store is queried to read sent codes and to check
     * bound numbers and the verified flag.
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
        // Drops any session left by an earlier test, so each test logs in only as it needs.
        SpipeData.instance().invalidateSession();
    }

    @After
    public void noPendingVerify() {
        // Clears whatever verify listener a pay left behind, so it cannot reach the next test.
        GameSdk.getInstance().setVerifyListener(null);
    }

    @Test
    public void bindTipsBindPhoneRefusesARegisteredNumberThenBindsANewOne() {
        // The bind flow needs a logged-in guest.
        TestSupport.loginGuest(app);
        String registered = "13904400001";
        String fresh = "13904400002";
        LoginApi api = new LoginApi(app);
        // Registers the number with the server by logging it in with the code the server recorded,
        // so binding it later is refused.
        TestSupport.reply(h -> api.sendSmsCode(h, registered, null));
        TestSupport.reply(h -> api.mobileLogin(h, registered, server.accounts.lastCode(registered)));

        // With the permissions granted, MobileActivity goes straight to its flow instead of asking
        // for them.
        shadowOf(app).grantPermissions(TestSupport.LOGIN_PERMISSIONS);
        Intent tips = new Intent(app, MobileActivity.class).putExtra(MobileActivity.BUNDLE_FLOW_TYPE, MobileActivity.FLOW__VISITOR_BIND_TIPS);
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, tips).setup().get();
        // The tips view is added asynchronously, so the test waits for it before clicking.
        TestSupport.waitUntil(() -> screen.findViewById(R.id.visitor_bind_YES) != null);
        screen.findViewById(R.id.visitor_bind_YES).performClick();
        TestSupport.waitUntil(() -> screen.findViewById(R.id.flow_submit) != null);
        assertEquals("绑定手机号", text(screen, R.id.flow_title));

        // The registered number must be refused with an inline error while the screen stays open.
        submitWithCode(screen, registered);
        TestSupport.waitUntil(() -> screen.findViewById(R.id.flow_error).getVisibility() == View.VISIBLE);
        assertEquals("该手机号已注册", text(screen, R.id.flow_error));
        assertFalse(screen.isFinishing());

        // The send-code button stays disabled during the 60 s countdown, so the clock moves past
        // it before a second code is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the code countdown ends
        submitWithCode(screen, fresh);
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SpipeData user = SpipeData.instance();
        assertEquals(fresh, user.getMobile());
        assertEquals(12, user.getUidType());
        // The server's account for the new token must now hold the bound number too, not only the
        // local session.
        assertEquals(fresh, server.accounts.byToken(user.getAccessToken()).mobile);
        Intent result = shadowOf(screen).getResultIntent();
        // The result intent repeats the session's user type and login id for the caller.
        assertEquals("the bind's ids", 12, result.getIntExtra("user_type", 0));
        assertEquals(user.getLogin_id(), result.getStringExtra("login_id"));
    }

    @Test
    public void identityCheckBeforePayConfirmsCloseRefusesABadNumberAndVerifiesAGoodOne() throws Exception {
        TestSupport.loginGuest(app);
        // A fresh guest is unverified, which makes tryPay open the identity check instead of
        // paying.
        assertTrue(SpipeData.instance().needUserVerifyCardID());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The nanoTime suffix gives each run its own order id.
        SsGameApi.tryPay(game, new PayRequestData("t4b" + System.nanoTime(), "10000金币", 100), (code, result) -> { });
        Intent verify = shadowOf(game).getNextStartedActivity();
        assertEquals(MobileActivity.FLOW_CERTIFICATION, verify.getIntExtra(MobileActivity.BUNDLE_FLOW_TYPE, 0));

        shadowOf(app).grantPermissions(TestSupport.LOGIN_PERMISSIONS);
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, verify).setup().get();
        TestSupport.waitUntil(() -> screen.findViewById(R.id.card_id_verify) != null);

        // Closing the check first asks for confirmation; "continue" only dismisses the dialog and
        // the check stays open.
        screen.findViewById(R.id.close_card_verify_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog && confirm.isShowing());
        confirm.findViewById(R.id.button_continue).performClick();
        assertFalse(confirm.isShowing());

        ((TextView) screen.findViewById(R.id.name_input)).setText("张三");
        ((TextView) screen.findViewById(R.id.card_id_input)).setText("110105194912310021");
        // This 18-character number is refused on the device: the inline error shows and the screen
        // stays.
        screen.findViewById(R.id.card_id_verify).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_id_verify_input_error).getVisibility());
        assertFalse(screen.isFinishing());

        // a refusal (the server wants a name), or a reply that is no JSON: the error shows, the loading ends
        ((TextView) screen.findViewById(R.id.card_id_input)).setText("11010519491231002X");
        ((TextView) screen.findViewById(R.id.name_input)).setText("");
        // An empty name with a well-formed number reaches the server, which refuses it.
        verifyFails(screen);
        ((TextView) screen.findViewById(R.id.name_input)).setText("张三");
        // The private route map is reached by reflection; put returns the real endpoint, which the
        // finally block puts back so later requests get a real reply again.
        Map<String, SdkServer.Endpoint> routes = (Map<String, SdkServer.Endpoint>) TestSupport.field(SdkServer.class, "routes").get(server);
        SdkServer.Endpoint endpoint = routes.put(VERIFY, p -> "<html>");
        try {
            verifyFails(screen);
        } finally {
            routes.put(VERIFY, endpoint);
        }

        // Name and number are now both accepted, so the screen finishes with result code 100 and
        // the session and server both record the verification.
        screen.findViewById(R.id.card_id_verify).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(100, shadowOf(screen).getResultCode());
        assertFalse(SpipeData.instance().needUserVerifyCardID());
        assertFalse(SpipeData.instance().needUserMustVerifyCardID());
        assertTrue(server.accounts.byToken(SpipeData.instance().getAccessToken()).verified);
    }

    /**
     * Checks one failed check: the progress view shows while the request runs, the failure toast
     * appears, the progress view is hidden again and the screen stays open.
     */
    private static void verifyFails(Activity screen) {
        // Without the reset, a toast from an earlier attempt would satisfy the wait below.
        ShadowToast.reset();
        screen.findViewById(R.id.card_id_verify).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_view).getVisibility());
        TestSupport.waitUntil(() -> ShadowToast.showedToast("认证失败，请稍后重试"));
        assertEquals(View.GONE, screen.findViewById(R.id.progress_view).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedPhonePermissionShowsItsDialogAndFailsTheLoginWithResult1000() {
        // Every login permission is denied, so the screen asks for them on start.
        shadowOf(app).denyPermissions(TestSupport.LOGIN_PERMISSIONS);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Exception[] failure = new Exception[1];
        SsGameApi.tryLogin(game, 2, new StatusCallback() {
            @Override
            public void onSuccess(String accessToken, long expiresIn, String uid, int userType) {
            }

            @Override
            public void onException(Exception e) {
                // Captures the failure that the callback receives once the result reaches the game
                // screen.
                failure[0] = e;
            }
        });
        Intent login = TestSupport.nextStarted(game);
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, login).setup().get();
        // Replays a denial for exactly the permissions the screen asked for, delivered by hand
        // through onRequestPermissionsResult.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(MobileActivity.REQUEST_CODE_PERMISSIONS, asked, denied);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("获取设备权限", shadowOf(dialog).getTitle().toString());
        // The negative button of the permission dialog gives up and finishes the screen with
        // result 1000.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(1000, shadowOf(screen).getResultCode());

        // The result is handed back to the game activity by hand, which is what makes tryLogin's
        // callback report the failure.
        shadowOf(game).receiveResult(login, 1000, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户需要申请权限后重新进入游戏", failure[0].getMessage());
    }

    /** Asks for a code for the number, then submits the form with the code the stand-in sent. */
    private static void submitWithCode(MobileActivity screen, String mobile) {
        // The previous code is saved so the wait below accepts only a newly sent code, even when
        // the number already had one.
        String before = server.accounts.lastCode(mobile);
        ((TextView) screen.findViewById(R.id.flow_mobile_input)).setText(mobile);
        screen.findViewById(R.id.flow_send_code).performClick();
        TestSupport.waitUntil(() -> server.accounts.lastCode(mobile) != null && !server.accounts.lastCode(mobile).equals(before));
        ((TextView) screen.findViewById(R.id.flow_code_input)).setText(server.accounts.lastCode(mobile));
        screen.findViewById(R.id.flow_submit).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
