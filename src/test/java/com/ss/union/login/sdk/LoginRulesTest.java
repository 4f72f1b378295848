/*
 * Checks, under Robolectric, the small rules the login screens rest on: ID card validation, mobile
 * masking, how SpipeData turns a refreshed user into a login or a logout, how Countdown ticks, and
 * how announcements are parsed and sent through a Parcel. The session test runs its steps in order
 * against the SpipeData singleton, so each step sees the state the one before left. The user
 * helper builds the BindResult those steps feed in. Screen subclasses the login activity only to
 * reach its protected mask method.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.ss.union.login.sdk.activity.BaseLoginActivity;
import com.ss.union.login.sdk.app.Countdown;
import com.ss.union.login.sdk.app.IdCardUtils;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.AnnounceInfo;
import com.ss.union.login.sdk.model.BindResult;
import com.xgm.jjqxtx.dy.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4, part B: the rules the login jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @BeforeClass
    public static void startServer() {
        // Only started here; these tests never use the returned server.
        TestSupport.server();
    }

    @Test
    public void idCardNumbers() {
        // An 18-digit number whose last check character is X passes with X in either case.
        assertTrue(IdCardUtils.isValid("11010519491231002X"));
        assertTrue(IdCardUtils.isValid("11010519491231002x"));
        assertFalse("bad check digit", IdCardUtils.isValid("110105194912310021"));
        assertFalse("30 February", IdCardUtils.isValid("110105194902300020"));
        // The 15-digit form has a two-digit year and no check digit, and passes when its date is
        // real; month 13 in the next number fails it.
        assertTrue("15-digit form", IdCardUtils.isValid("110105491231002"));
        assertFalse("15-digit bad date", IdCardUtils.isValid("110105491331002"));
        // Sixteen digits is neither accepted length, so it fails.
        assertFalse(IdCardUtils.isValid("1101051949123100"));
    }

    @Test
    public void maskMobileHidesTheMiddleDigits() {
        Screen screen = new Screen();
        // Eleven digits keep the first three and last four with four stars between; a five-digit
        // number comes back unchanged and null stays null.
        assertEquals("138****1234", screen.mask("13812341234"));
        assertEquals("12345", screen.mask("12345"));
        assertNull(screen.mask(null));
    }

    @Test
    public void userInfoRefreshLogsInAndInvalidateSessionLogsOut() {
        SpipeData data = SpipeData.instance();
        // SpipeData is a process-wide singleton, so the session is cleared first to start logged
        // out whatever earlier tests left.
        data.invalidateSession();
        // Uid type 14 with a token gives a visitor login: the open id and token are taken over and
        // the mobile shows the visitor label instead of the empty mobile.
        data.onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, user("t4b-rules", "tok1", 14)), false);
        assertTrue(data.isLogin());
        assertEquals("t4b-rules", data.getOpenId());
        assertEquals("tok1", data.getAccessToken());
        assertTrue(data.isVisitorLogin());
        assertEquals("游客账号", data.getMobile());
        assertTrue("has_verified 0 asks for the ID card", data.needUserVerifyCardID());
        assertTrue(data.getUserIDs().contains("t4b-rules"));

        data.invalidateSession();
        assertFalse(data.isLogin());
        assertEquals("", data.getOpenId());
        assertEquals("", data.getAccessToken());
        // The per-user preferences file is named by the open id; invalidateSession clears is_login
        // there but keeps login_id.
        SharedPreferences stored = data.getSharedPreferences(data.getContext(), "t4b-rules", SpipeData.SETTING_SP);
        assertFalse(stored.getBoolean("is_login", true));
        assertEquals("the login id stays for the auto login", "L-t4b", stored.getString("login_id", ""));

        // a phone account answered without a token is a signed-out user
        data.onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, user("t4b-rules", "tok2", 12)), false);
        // The same user with uid type 12 and a token is logged in again before the empty-token
        // refresh.
        assertTrue(data.isLogin());
        data.onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, user("t4b-rules", "", 12)), false);
        assertFalse(data.isLogin());
        assertEquals("", data.getOpenId());
        assertFalse("the user's own file is signed out too", stored.getBoolean("is_login", true));
    }

    @Test
    public void anUpdateDuringTheCountdownKeepsOneTickASecond() {
        List<Long> ticks = new ArrayList<>();
        Countdown countdown = new Countdown(System.currentTimeMillis(), 60, ticks::add);
        // Each update reports the current value at once, so two calls give 60 twice.
        countdown.update();
        countdown.update();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second later only a single 59 has arrived, so the second update replaced the pending
        // tick instead of adding another.
        assertEquals(Arrays.asList(60L, 60L, 59L), ticks);
    }

    @Test
    public void announcementsAreParsedAndTravelAsParcels() throws Exception {
        // The second announcement has only a title, to show that missing fields do not stop
        // parsing.
        JSONObject data = new JSONObject().put("announcements", new JSONArray()
                .put(new JSONObject().put("title", "维护公告").put("content", "<p>今晚维护</p>")
                        .put("button_text", "知道了").put("link_url", "https://example.com/n").put("image_url", ""))
                .put(new JSONObject().put("title", "活动")));
        ArrayList<AnnounceInfo> list = AnnounceInfo.parseAnnounceInfo(data);
        assertEquals(2, list.size());
        assertEquals("<p>今晚维护</p>", list.get(0).content);
        assertEquals("知道了", list.get(0).buttonText);
        assertEquals("https://example.com/n", list.get(0).linkUrl);
        assertEquals("活动", list.get(1).title);
        // An object without an announcements array yields an empty list, not null.
        assertTrue(AnnounceInfo.parseAnnounceInfo(new JSONObject()).isEmpty());

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(list);
        // Rewinding to position 0 lets createTypedArrayList read back through AnnounceInfo.CREATOR
        // the same bytes writeTypedList wrote; without it the read would start after the written
        // data.
        parcel.setDataPosition(0);
        ArrayList<AnnounceInfo> back = parcel.createTypedArrayList(AnnounceInfo.CREATOR);
        parcel.recycle();
        assertEquals("维护公告", back.get(0).title);
        assertEquals("知道了", back.get(0).buttonText);
        assertEquals("活动", back.get(1).title);
    }

    /**
     * Builds the refreshed user SpipeData receives; only the open id, token and uid type vary, and
     * loginId is the value the session test expects to survive logout.
     */
    private static BindResult user(String openId, String accessToken, int uidType) {
        BindResult r = new BindResult();
        r.userId = 4242;
        r.openId = openId;
        r.loginId = "L-t4b";
        r.accessToken = accessToken;
        r.uidType = uidType;
        r.mobile = "";
        r.screenName = "游客4242";
        r.avatarUrl = "";
        r.gameId = "1001";
        r.playerId = "p4242";
        return r;
    }

    /** A login screen, to reach its protected maskMobile. */
    public static class Screen extends BaseLoginActivity {
        /**
         * Screen is never started as an activity; mask only forwards to the inherited method.
         */
        String mask(String mobile) {
            return maskMobile(mobile);
        }
    }
}
