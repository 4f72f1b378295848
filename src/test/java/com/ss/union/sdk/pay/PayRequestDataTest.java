/*
 * Checks PayRequestData without any UI: fillUrlParams writes into a UrlBuilder whose URL is parsed
 * back with Uri to read the signed JSON content and the way, sub_way and biz_id parameters.
 * parseOrderResponse is fed order replies to check its coupon filtering and ordering, the
 * deduplicated pay ways, the sub way and the title and total fallbacks. parseError is fed replies
 * to check when the object reports an error. The signing test changes the PayAccount singleton's
 * token and restores it in a finally block, because other tests read the same account.
 */
package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ss.union.gamecommon.util.UrlBuilder;
import com.xgm.jjqxtx.dy.TestSupport;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** PayRequestData's rules: the signed order, the order reply's coupons and ways, the error reply. */
@RunWith(RobolectricTestRunner.class)
public class PayRequestDataTest {

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void signsTheKeySortedOrderWithThePayKey() throws Exception {
        PayAccount account = PayAccount.getInstance();
        // Saved so that the finally block can restore the session token for later tests.
        String saved = account.getAccessToken();
        try {
            account.setAccessToken("tok1");
            PayRequestData data = new PayRequestData("A1", "10000金币", 100);
            // Way 1 fills both way and sub_way with "1" in the URL, as the asserts below show.
            data.setWay(1);
            Uri url = Uri.parse(fill(data));
            JSONObject content = new JSONObject(url.getQueryParameter("content"));
            // MD5 of access_token=tok1&client_id=tt&out_trade_no=A1&subject=10000金币&total_fee=100&key=YOUR_PAY_KEY
            assertEquals("aa3867709b37568b3b54ea6710b311a4", content.getString("sign"));
            assertEquals("MD5", content.getString("sign_type"));
            assertEquals("tok1", content.getString("access_token"));
            assertEquals("tt", content.getString("client_id"));
            assertEquals(100, content.getInt("total_fee"));
            // The pay key joins the signed string but is never sent in content.
            assertFalse(content.has("key"));
            assertEquals("1", url.getQueryParameter("way"));
            assertEquals("1", url.getQueryParameter("sub_way"));
            assertEquals("10", url.getQueryParameter("biz_id"));

            // no token: signed and sent as an empty value
            account.setAccessToken(null);
            content = new JSONObject(Uri.parse(fill(data)).getQueryParameter("content"));
            assertEquals("", content.getString("access_token"));
            // The digest differs from the one above because the empty token is still part of the
            // signed string.
            assertEquals("dca0195bdc4ac0fe60c296fb661ab6a2", content.getString("sign"));
        } finally {
            account.setAccessToken(saved);
        }
    }

    @Test
    public void orderReplyKeepsUsableCouponsLargestFirst() throws Exception {
        PayRequestData data = new PayRequestData("A1", "60600金币", 600);
        // Coupon c needs 6.01 on a 6.00 total and is dropped; b (300 cents) goes before a (100);
        // ways [1,1,2] become [1,2]; cents are turned into yuan, so 300 becomes 3.0.
        data.parseOrderResponse(new JSONObject("{\"subject\":\"60600金币\",\"total_fee\":600,\"ways\":[1,1,2],"
                + "\"sub_way\":2,\"coupons\":["
                + "{\"id\":1,\"coupon_name\":\"a\",\"money\":100,\"min_recharge\":600},"
                + "{\"id\":2,\"coupon_name\":\"b\",\"money\":300,\"min_recharge\":500,\"end_time\":99},"
                + "{\"id\":3,\"coupon_name\":\"c\",\"money\":500,\"min_recharge\":601}]}"));
        assertEquals(2, data.coupons.size());
        PayRequestData.Coupon first = data.coupons.get(0);
        assertEquals(2, first.getId());
        assertEquals(3.0f, first.getMoney(), 0f);
        assertEquals(5.0f, first.getMinRecharge(), 0f);
        assertEquals(99L, first.getEndTime());
        assertEquals(1, data.coupons.get(1).getId());
        assertEquals(Arrays.asList(1, 2), data.getWays());
        assertEquals(2, data.getSubWay());
        assertEquals(6.0f, data.getTotalFeeYuan(), 0f);
        assertEquals(1, data.getPayMode());

        // title and total fall back to the request's own
        PayRequestData bare = new PayRequestData("A2", "特惠礼包", 1990);
        // A reply with only ways keeps the request's subject and total (1990 cents = 19.9 yuan),
        // has no coupons, and defaults sub way to 1.
        bare.parseOrderResponse(new JSONObject("{\"ways\":[1]}"));
        assertEquals("特惠礼包", bare.getTitle());
        assertEquals(19.9f, bare.getTotalFeeYuan(), 0.0001f);
        assertTrue(bare.coupons.isEmpty());
        assertEquals(1, bare.getSubWay());
    }

    @Test
    public void errorReplyCountsOnlyPositiveCodes() throws Exception {
        PayRequestData data = new PayRequestData("A1", "10000金币", 100);
        // A positive error_code marks the data as failed and keeps the description.
        data.parseError(new JSONObject("{\"error_code\":105,\"description\":\"登录已失效\"}"));
        assertTrue(data.hasError());
        assertEquals(105, data.getErrorCode());
        assertEquals("登录已失效", data.getErrorDescription());

        // A reply without error_code clears the earlier error, and the description becomes an
        // empty string rather than the old one.
        data.parseError(new JSONObject("{\"order_no\":\"SO1\"}"));
        assertFalse(data.hasError());
        assertEquals("", data.getErrorDescription());

        // A negative code does not count as an error.
        data.parseError(new JSONObject("{\"error_code\":-1}"));
        assertFalse(data.hasError());
    }

    private static String fill(PayRequestData data) {
        // Only the query that fillUrlParams adds is read; the base URL is never requested.
        UrlBuilder builder = new UrlBuilder("http://127.0.0.1/order");
        data.fillUrlParams(builder);
        return builder.toString();
    }
}
