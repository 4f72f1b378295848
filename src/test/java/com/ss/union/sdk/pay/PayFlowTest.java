/*
 * Drives the pay flow end to end under Robolectric: each test opens the MainActivityWebkit game
 * screen, calls the page's JavaScript pay(id), and checks what the SDK does next. The checks cover
 * the login or identity-check screen it starts, the PayDialog it shows, the orders and coupons
 * held by SdkServer, the toasts, and the script evaluated back into the WebView. The server is
 * built once for the class, and its accounts, orders and coupon map are shared by every test, so a
 * test that flips a flag such as verifyMandatory restores it in a finally block. Each test begins
 * signed out; the helpers log a guest in, seed that user's coupons keyed by userId, and poll for
 * asynchronous results with TestSupport.waitUntil. Call order matters: loginGuest sets userId
 * before setCoupons reads it, and openGame consumes the login screen the game starts by itself.
 */
package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.stub.PayEndpoints;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pay (issue 5), driven from the game screen's JavaScript pay(id) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    private static SdkServer server;
    /**
     * Rebuilt by openGame, so every helper that reads shadowOf(game) needs openGame to have run
     * first in the test.
     */
    private MainActivityWebkit game;
    /**
     * Set by loginGuest and used as the key for the user's coupon list and for matching orders on
     * the server.
     */
    private long userId;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void signedOut() {
        // Runs before each test so that no session from an earlier test leaks into the next one.
        SpipeData.instance().invalidateSession();
    }

    @Test
    public void notLoggedInLogsInFirstThenPays() throws Exception {
        // The signed-out state's flags do not ask for an identity check.
        SpipeData.instance().saveUserVerifyCardID(false);
        openGame();
        jsPay(1);
        // The pay request is handled off the test thread, so the test polls until the login
        // activity has been started instead of reading it at once.
        TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent login = shadowOf(game).getNextStartedActivity();
        assertEquals(MobileActivity.class.getName(), login.getComponent().getClassName());
        // Request code 2 is the login launched for a pay; receiveResult below hands the result
        // back under that same intent.
        assertEquals(2, login.getIntExtra("requestCode", -1));

        // Returning the guest login as RESULT_OK makes the game carry on with the pending pay(1),
        // which creates the order and shows the dialog.
        shadowOf(game).receiveResult(login, Activity.RESULT_OK, loginGuest());
        PayDialog dialog = waitForPayDialog();
        assertEquals("10000金币", text(dialog, R.id.commodity_name));
        // The order is matched on the newly logged-in userId and the subject, which shows that the
        // pay resumed for the new user.
        assertTrue(server.pay.orders.values().stream().anyMatch(o -> o.userId == userId && o.subject.equals("10000金币")));
    }

    @Test
    public void identityCheckBeforePay() throws Exception {
        // Only this login sees the check as mandatory; the finally block restores the flag even if
        // the login throws, so the second guest below and later tests get the optional check.
        server.accounts.verifyMandatory = true;
        try {
            loginGuest(); // unverified, and the stand-in makes the check mandatory
        } finally {
            server.accounts.verifyMandatory = false;
        }
        openGame();
        jsPay(1);
        Intent check = nextStarted();
        assertEquals(MobileActivity.FLOW_CERTIFICATION, check.getIntExtra(MobileActivity.BUNDLE_FLOW_TYPE, -1));
        // Request code 8 is the certification screen, unlike code 2 for login.
        assertEquals(8, check.getIntExtra("requestCode", -1));
        // The same result code 102 with no data refuses the pay here, where the check is
        // mandatory, but lets it continue at the second pay, where the check is optional.
        shadowOf(game).receiveResult(check, 102, null);
        assertEquals("sscode = 2 根据国家相关法律规定,您必须进行实名认证之后才能继续进行支付", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);

        // The game stays open, so no openGame is needed; the new guest's session replaces the old
        // one.
        loginGuest(); // a new guest, for whom the check is optional
        jsPay(1);
        shadowOf(game).receiveResult(nextStarted(), 102, null);
        assertEquals("10000金币", text(waitForPayDialog(), R.id.commodity_name));
    }

    @Test
    public void payDialogShowsOrderWaysCouponsAndPhone() throws Exception {
        loginVerified();
        // Amounts are in cents, so 100 with a minimum of 600 reads as 1.00 off a 6.00 purchase, as
        // the list text below shows.
        setCoupons(coupon("新人优惠券", 100, 600), coupon("满30减5", 500, 3000),
                coupon("超值券", 4000, 3000), coupon("满50减10", 1000, 5000));
        openGame();
        // Product 3 costs 30.00 (commodity_price_origin), so the 50.00-minimum coupon cannot
        // apply.
        jsPay(3);
        PayDialog dialog = waitForPayDialog();
        assertEquals("订单支付", text(dialog, R.id.title));
        assertEquals("306000金币", text(dialog, R.id.commodity_name));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pay_way_wechat).getVisibility());
        // the largest usable coupon (40 on 30) is preselected; the price stops at 0
        assertEquals("40.00", text(dialog, R.id.coupon_price_name));
        assertEquals("0.00", text(dialog, R.id.commodity_price));
        assertEquals("30.00", text(dialog, R.id.commodity_price_origin));
        assertEquals("¥", text(dialog, R.id.confirm_currency));
        assertEquals("客服电话：400-000-0000", text(dialog, R.id.telephone));

        // Tapping the coupon row opens a CouponListDialog on top of the pay dialog.
        dialog.findViewById(R.id.preferential_price_view).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof CouponListDialog);
        ListView listView = (ListView) list.findViewById(R.id.coupon_list);
        // Only usable coupons are listed, largest first: 满50减10 is left out because 50.00 exceeds
        // 30.00, and the 40.00 coupon leads.
        assertEquals(Arrays.asList("超值券 减40.00元（满30.00元可用）", "满30减5 减5.00元（满30.00元可用）",
                "新人优惠券 减1.00元（满6.00元可用）"), items(listView));
        // Position 1 is 满30减5; choosing it closes the list and gives 30.00 - 5.00 = 25.00.
        listView.performItemClick(null, 1, 1);
        assertFalse(list.isShowing());
        assertEquals("5.00", text(dialog, R.id.coupon_price_name));
        assertEquals("25.00", text(dialog, R.id.commodity_price));
    }

    @Test
    public void closingAsksToConfirm() throws Exception {
        loginVerified();
        openGame();
        jsPay(1);
        PayDialog dialog = waitForPayDialog();
        // Closing does not abandon at once: the pay dialog hides and a PayAlertDialog asks for
        // confirmation.
        dialog.findViewById(R.id.close).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof PayAlertDialog);
        assertFalse(dialog.isShowing());
        assertEquals("订单尚未支付，确定要放弃本次支付吗？", text(alert, R.id.content));

        // Continue dismisses the alert and shows the same pay dialog again.
        alert.findViewById(R.id.button_continue).performClick();
        assertFalse(alert.isShowing());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.close).performClick();
        Dialog alert2 = ShadowDialog.getLatestDialog();
        // The id button_cancle abandons the pay; both dialogs close and the game receives sscode
        // -1.
        alert2.findViewById(R.id.button_cancle).performClick();
        assertFalse(alert2.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals("sscode = -1 取消支付", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatH5PayOpensThePayPageAndReportsItsResult() throws Exception {
        loginVerified();
        openGame();
        jsPay(2);
        // Product 2 costs 6.00; the pay_way_wechat button starts WXH5PayActivity instead of paying
        // inside the dialog.
        waitForPayDialog().findViewById(R.id.pay_way_wechat).performClick();
        Intent page = nextStarted();
        assertEquals(WXH5PayActivity.class.getName(), page.getComponent().getClassName());
        // The page's out_trade_no extra is the link back to the server order and its orderNo.
        PayEndpoints.Order order = order(page.getStringExtra("out_trade_no"));
        // 6.00 less the preselected 1.00 coupon
        assertEquals("https://pay.example/wxpay/h5?order_no=" + order.orderNo + "&total_fee=500", page.getDataString());

        // back from WeChat: the page queries the billing stand-in, which answers unpaid
        assertEquals("-2", backFromWeChat(page));
        // An unpaid answer reaches the game as -2, and the JavaScript success callback is not run.
        assertEquals("sscode = -2 支付发生错误", ShadowToast.getTextOfLatestToast());
        assertNotEquals("SDK.PaySuccess(2);", shadowOf(TestSupport.webView(game)).getLastEvaluatedJavascript());

        jsPay(2);
        waitForPayDialog().findViewById(R.id.pay_way_wechat).performClick();
        Intent page2 = nextStarted();
        // Marking the second order paid before coming back makes the page's query answer paid, so
        // it reports 0.
        server.pay.markPaid(order(page2.getStringExtra("out_trade_no")).orderNo);
        assertEquals("0", backFromWeChat(page2));
        // A success is reported to the page by evaluating SDK.PaySuccess with the same product id.
        assertEquals("SDK.PaySuccess(2);", shadowOf(TestSupport.webView(game)).getLastEvaluatedJavascript());
    }

    @Test
    public void invalidRequestsAndServerRefusalsAnswerMinusTwo() throws Exception {
        loginVerified();
        openGame();
        jsPay(0); // product 0 has no name and no price
        // The refusal arrives as a toast, and no dialog is shown.
        assertEquals("sscode = -2 支付发生错误", ShadowToast.getTextOfLatestToast());

        // A string of 129 'a' characters, one past the 128-character limit checked below.
        String tooLong = new String(new char[129]).replace('\0', 'a');
        String invalid = "订单参数错误：out_trade_no、subject 不能为空，total_fee 须大于 0";
        // An empty out_trade_no and a zero total_fee get the same combined message; the two length
        // limits each get their own message.
        assertEquals("-2 " + invalid, pay(new PayRequestData("", "10000金币", 100)));
        assertEquals("-2 " + invalid, pay(new PayRequestData("T1", "10000金币", 0)));
        assertEquals("-2 out_trade_no 长度不能超过 128", pay(new PayRequestData(tooLong, "10000金币", 100)));
        assertEquals("-2 subject 长度不能超过 128", pay(new PayRequestData("T1", tooLong, 100)));

        // With a token the server does not accept, its description comes back under code -2; the
        // nanoTime suffix gives each run a fresh out_trade_no.
        PayAccount.getInstance().setAccessToken("expired");
        assertEquals("-2 登录已失效，请重新登录", pay(new PayRequestData("T" + System.nanoTime(), "10000金币", 100)));
        // PayAccount is a singleton shared across the JVM, so the session's real token is put back
        // for later tests.
        PayAccount.getInstance().setAccessToken(SpipeData.instance().getAccessToken());
        // None of the refusals in this test opened a dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    // ---- helpers

    /** The pay page back from WeChat queries the order; its result goes to the game. Returns pay_result. */
    private String backFromWeChat(Intent page) {
        // Builds the page from the same intent the game started; pausing and resuming it acts like
        // the return from the payment app, which triggers the order query.
        ActivityController<WXH5PayActivity> wx = Robolectric.buildActivity(WXH5PayActivity.class, page).setup();
        wx.pause().resume();
        // The query is asynchronous, so the test waits until the page finishes itself.
        TestSupport.waitUntil(() -> wx.get().isFinishing());
        Intent result = shadowOf(wx.get()).getResultIntent();
        // The page's code and data are forwarded to the game as an activity result, which is how
        // the game learns the outcome and reports it to JavaScript.
        shadowOf(game).receiveResult(page, shadowOf(wx.get()).getResultCode(), result);
        return result.getStringExtra("pay_result");
    }

    /** Pays through SsGameApi and waits for the answer, "code message". */
    private String pay(PayRequestData data) {
        // A one-element array lets the callback lambda store the answer, and waitUntil polls it
        // until it is set.
        String[] answer = new String[1];
        SsGameApi.tryPay(game, data, (code, result) -> answer[0] = code + " " + result);
        TestSupport.waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    private void openGame() {
        // setup() takes the activity through create, start and resume, so the WebView page is
        // loaded before pay is called.
        game = Robolectric.buildActivity(MainActivityWebkit.class).setup().get();
        nextStarted(); // the login the game screen starts by itself
    }

    private Intent nextStarted() {
        return TestSupport.nextStarted(game);
    }

    private void jsPay(int id) throws Exception {
        // Calls the page's JavaScript function pay with the product id, the same path the game
        // itself uses.
        TestSupport.js(TestSupport.webView(game), "pay", id);
    }

    private static PayDialog waitForPayDialog() {
        // Both the type and isShowing are checked, because the latest dialog can be another kind,
        // or a PayDialog that has closed.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PayDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> items(ListView listView) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            items.add(String.valueOf(listView.getAdapter().getItem(i)));
        }
        return items;
    }

    private PayEndpoints.Order order(String outTradeNo) {
        // First order carrying that out_trade_no; get() throws if the server has none, which fails
        // the test.
        return server.pay.orders.values().stream().filter(o -> o.outTradeNo.equals(outTradeNo)).findFirst().get();
    }

    /** A guest logged in and verified, with two coupons. */
    private void loginVerified() {
        loginGuest();
        SpipeData.instance().saveUserVerifyCardID(false);
    }

    /**
     * Logs a guest in (TestSupport.loginGuest) and gives it two coupons (the stand-in has none of
     * its own); returns the login screen's result.
     */
    private Intent loginGuest() {
        // Logs in on the application context, so it works before openGame and while the game is
        // open.
        BindResult login = TestSupport.loginGuest(RuntimeEnvironment.getApplication());
        userId = login.userId;
        // Replaces any coupons the user had; tests that need other coupons call setCoupons again
        // after logging in.
        setCoupons(coupon("新人优惠券", 100, 600), coupon("满30减5", 500, 3000));
        // The extras mirror what the login screen returns, so the game accepts this intent as a
        // finished login.
        return new Intent().putExtra("login_id", login.loginId).putExtra("user_id", login.userId)
                .putExtra("user_type", login.userType).putExtra("open_id", login.openId);
    }

    private void setCoupons(PayEndpoints.Coupon... coupons) {
        // Each call stores a new list for the current userId, replacing the previous one.
        server.pay.coupons.put(userId, new ArrayList<>(Arrays.asList(coupons)));
    }

    /**
     * Static, so coupon ids keep counting up (9001, 9002, ...) across tests and never repeat
     * within a run.
     */
    private static int nextCouponId = 9001;

    private static PayEndpoints.Coupon coupon(String name, int money, int minRecharge) {
        PayEndpoints.Coupon coupon = new PayEndpoints.Coupon();
        coupon.id = nextCouponId++;
        coupon.couponId = coupon.id;
        coupon.couponName = name;
        coupon.money = money;
        coupon.minRecharge = minRecharge;
        // endTime is in seconds: now plus 86400, one day ahead, so the coupon is unexpired for the
        // whole test.
        coupon.endTime = System.currentTimeMillis() / 1000 + 86400;
        return coupon;
    }
}
