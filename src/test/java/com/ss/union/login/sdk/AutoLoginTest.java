package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.ChangeUserFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

/**
 * Logins of stored users, started by the game screen's tryLogin: auto login after 1.5 s, its
 * "change account" path, an expired login, and the account list of ChangeUserFragment. Each test
 * starts from a fresh SDK (TestSupport.freshSdk) and stores its own numbers' users, so the order of
 * tests does not matter.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshSdk();
    }

    @Test
    public void storedUserLogsInAfterOneAndAHalfSecondsUnlessChangeAccountIsTapped() {
        LoginResponse user = LoginSteps.phoneLogin("13700004201", true);
        LoginSteps s = LoginSteps.open();
        assertTrue(s.shown() instanceof AutoLoginFragment);
        assertEquals("用户4201，欢迎回来", s.text(R.id.auto_user_tv));
        // just before 1.5 s nothing has been sent: no reply arrives meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s.pageCreatedAt + 1499 - SystemClock.uptimeMillis()));
        long realEnd = System.currentTimeMillis() + 500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > realEnd);
        assertFalse(s.login.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        TestSupport.waitUntil(s.login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s.login).getResultCode());
        assertEquals(user.openId, shadowOf(s.login).getResultIntent().getStringExtra("open_id"));

        LoginSteps again = LoginSteps.open();
        assertEquals("切换账号", again.text(R.id.auto_change_user_tv));
        again.click(R.id.auto_change_user_tv);
        again.waitFor(ChangeUserFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(again.shown() instanceof ChangeUserFragment);
        assertFalse(again.login.isFinishing());
    }

    @Test
    public void expiredLoginFallsBackToLoginSelect() {
        LoginSteps.phoneLogin("13700004202", true);
        // a newer login of the same number replaces the session: the stored login id is unknown now
        LoginSteps.phoneLogin("13700004202", false);
        LoginSteps s = LoginSteps.open();
        assertTrue(s.shown() instanceof AutoLoginFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        s.waitFor(LoginSelectFragment.class);
        assertEquals("用户登录已过期,请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(SpipeData.instance().isLogin());
        assertFalse(s.login.isFinishing());
    }

    @Test
    public void changeAccountPicksAndDeletesStoredAccounts() {
        LoginResponse first = LoginSteps.phoneLogin("13700004203", true);
        LoginSteps.phoneLogin("13700004204", true);
        LoginSteps s = LoginSteps.open();
        s.click(R.id.auto_change_user_tv);
        s.waitFor(ChangeUserFragment.class);
        layout();
        assertEquals("用户4204", s.text(R.id.current_user_phone));

        pick(s, "用户4203");
        assertEquals("用户4203", s.text(R.id.current_user_phone));
        assertEquals(first.openId, SpipeData.instance().getOpenId());

        delete(s, "用户4204");
        assertEquals(Collections.singleton(first.openId), SpipeData.instance().getUserIDs());
        assertEquals(1, accountList(s).getAdapter().getCount());

        delete(s, "用户4203");
        s.waitFor(LoginSelectFragment.class);
        assertTrue(SpipeData.instance().getUserIDs().isEmpty());
    }

    /** Opens the account list (the popup under the current account) and returns the named row. */
    private static View row(LoginSteps s, String name) {
        s.click(R.id.current_user_rl);
        layout();
        ListView list = accountList(s);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.user_del_tv)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no account row " + name);
    }

    private static void pick(LoginSteps s, String name) {
        View row = row(s, name);
        ListView list = accountList(s);
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the next frames draw, as before a user can tap (the account list is built on the first layout). */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The account list in its popup window. */
    private static ListView accountList(LoginSteps s) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(s.login.getWindowManager());
        for (View window : windowManager.getViews()) {
            if (window.findViewById(R.id.user_list_view) != null) {
                return window.findViewById(R.id.user_list_view);
            }
        }
        throw new AssertionError("the account list is not shown");
    }

    /** Deletes the named account from the list and confirms the dialog. */
    private static void delete(LoginSteps s, String name) {
        View row = row(s, name);
        row.findViewById(R.id.del_user_iv_rl).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.visibleTexts(confirm.getWindow().getDecorView()).contains("确定删除该账号的登录记录吗？"));
        confirm.findViewById(R.id.button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
