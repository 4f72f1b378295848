/*
 * Stand-in for the SDK server's pay service (LoginUrls.ORDER_URL and PAY_WAY_URL) and for the
 * billing server's order query (LoginUrls.PAY_HOST + /game_sdk/query_order): it checks the signed
 * order the SDK sends (MD5 with the app's pay key, as PayRequestData signs it) and the user's
 * access token, keeps the orders in memory, offers the pay ways and the coupons tests give an
 * account (none by default), and hands out a WeChat H5 pay URL on https://pay.example (the WeChat
 * page, which no test loads). Orders stay unpaid until a test's own markPaid.
 */
package com.ss.union.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayEndpoints {

    /** One order of an app (client key) and its out_trade_no. */
    public static class Order {
        public String orderNo;
        public String clientId;
        public String outTradeNo;
        public String subject;
        public int totalFee;
        public long userId;
        public boolean paid;
    }

    /** A coupon of one account; money and minRecharge in cents. */
    public static class Coupon {
        public int id;
        public int couponId;
        public String couponName;
        public int money;
        public int minRecharge;
        public long startTime;
        public long endTime;
        public boolean used;

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("coupon_id", couponId)
                    .put("coupon_name", couponName)
                    .put("money", money)
                    .put("min_recharge", minRecharge)
                    .put("start_time", startTime)
                    .put("end_time", endTime)
                    .put("used", used);
        }
    }

    private final SdkServer server;
    /** Pay key of each registered app, by client key; holds the app's own registration. */
    private final Map<String, String> payKeys = new HashMap<>();
    /** The ways every order offers (1 WeChat H5). */
    private final List<Integer> ways = new ArrayList<>();
    /** Orders by order number. */
    public final Map<String, Order> orders = new HashMap<>();
    /** Coupons by user id; tests put them in. */
    public final Map<Long, List<Coupon>> coupons = new HashMap<>();
    private int nextOrder = 1;

    public PayEndpoints(SdkServer server) {
        this.server = server;
        payKeys.put("tt", "YOUR_PAY_KEY");
        ways.add(1);
        server.route("/game_sdk/pay/order", this::order);
        server.route("/game_sdk/pay/way", this::payWay);
        server.route("/game_sdk/query_order", this::queryOrder);
    }

    /** Marks the order paid, as the billing server would once its user has paid. */
    public synchronized void markPaid(String orderNo) {
        orders.get(orderNo).paid = true;
    }

    /** content (signed JSON: client_id, access_token, out_trade_no, subject, total_fee) -> the order. */
    private synchronized String order(Map<String, String> params) throws Exception {
        JSONObject content = new JSONObject(params.containsKey("content") ? params.get("content") : "{}");
        String refusal = checkContent(content);
        if (refusal != null) {
            return refusal;
        }
        AccountEndpoints.Account account = server.accounts.byToken(content.optString("access_token"));
        String clientId = content.optString("client_id");
        String outTradeNo = content.optString("out_trade_no");
        Order order = findOrder(clientId, outTradeNo);
        if (order == null) {
            order = new Order();
            order.orderNo = "SO" + System.currentTimeMillis() + (nextOrder++);
            order.clientId = clientId;
            order.outTradeNo = outTradeNo;
            orders.put(order.orderNo, order);
        }
        order.subject = content.optString("subject");
        order.totalFee = content.optInt("total_fee");
        order.userId = account.userId;

        JSONArray couponArray = new JSONArray();
        for (Coupon coupon : couponsOf(account.userId)) {
            if (!coupon.used) {
                couponArray.put(coupon.toJson());
            }
        }
        JSONObject data = new JSONObject()
                .put("order_no", order.orderNo)
                .put("subject", order.subject)
                .put("total_fee", order.totalFee)
                .put("ways", new JSONArray(ways))
                .put("coupons", couponArray)
                .put("sub_way", 1);
        return SdkServer.success(data);
    }

    /** content as for the order, plus way, order_no and coupon_id (optional) -> that way's pay URL. */
    private synchronized String payWay(Map<String, String> params) throws Exception {
        JSONObject content = new JSONObject(params.containsKey("content") ? params.get("content") : "{}");
        String refusal = checkContent(content);
        if (refusal != null) {
            return refusal;
        }
        AccountEndpoints.Account account = server.accounts.byToken(content.optString("access_token"));
        Order order = orders.get(params.get("order_no"));
        if (order == null || !order.outTradeNo.equals(content.optString("out_trade_no"))
                || !order.clientId.equals(content.optString("client_id")) || order.userId != account.userId) {
            return SdkServer.refusal(6, "订单不存在");
        }
        int way = parseInt(params.get("way"));
        if (!ways.contains(way)) {
            return SdkServer.refusal(7, "不支持的支付方式");
        }
        int couponId = parseInt(params.get("coupon_id"));
        int payFee = order.totalFee;
        if (couponId != 0) {
            Coupon coupon = findCoupon(account.userId, couponId);
            if (coupon == null || coupon.used || coupon.minRecharge > order.totalFee) {
                return SdkServer.refusal(8, "优惠券不可用");
            }
            payFee = Math.max(0, order.totalFee - coupon.money);
        }
        String payUrl = "https://pay.example/wxpay/h5?order_no=" + order.orderNo + "&total_fee=" + payFee;
        JSONObject data = new JSONObject()
                .put("order_no", order.orderNo)
                .put("way", way)
                .put("total_fee", payFee)
                .put("pay_url", payUrl);
        return SdkServer.success(data);
    }

    /** out_trade_no + client_id -> {"data": whether that order is paid}; an unknown order is not paid. */
    private synchronized String queryOrder(Map<String, String> params) throws Exception {
        Order order = findOrder(params.get("client_id"), params.get("out_trade_no"));
        return new JSONObject().put("data", order != null && order.paid).toString();
    }

    /** The refusal for a content that is badly signed, from an unknown app or user, or invalid; null if it is fine. */
    private String checkContent(JSONObject content) throws Exception {
        String payKey = payKeys.get(content.optString("client_id"));
        if (payKey == null) {
            return SdkServer.refusal(1, "未知的 client_id");
        }
        if (!sign(content, payKey).equals(content.optString("sign"))) {
            return SdkServer.refusal(2, "签名错误");
        }
        if (server.accounts.byToken(content.optString("access_token")) == null) {
            return SdkServer.refusal(105, "登录已失效，请重新登录");
        }
        if (content.optString("out_trade_no").isEmpty() || content.optString("subject").isEmpty()
                || content.optInt("total_fee") <= 0) {
            return SdkServer.refusal(4, "订单参数错误");
        }
        return null;
    }

    /** MD5 (lowercase hex) of the key-sorted "k=v&..." of the five order fields plus "&key=" and the pay key. */
    static String sign(JSONObject content, String payKey) throws Exception {
        Map<String, Object> input = new TreeMap<>();
        for (String key : new String[]{"client_id", "access_token", "out_trade_no", "subject", "total_fee"}) {
            input.put(key, content.opt(key));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : input.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        sb.append("&key=").append(payKey);
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(Charset.forName("UTF-8")));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private List<Coupon> couponsOf(long userId) {
        List<Coupon> list = coupons.get(userId);
        return list == null ? new ArrayList<Coupon>() : list;
    }

    private Coupon findCoupon(long userId, int id) {
        List<Coupon> list = coupons.get(userId);
        if (list != null) {
            for (Coupon coupon : list) {
                if (coupon.id == id) {
                    return coupon;
                }
            }
        }
        return null;
    }

    private Order findOrder(String clientId, String outTradeNo) {
        for (Order order : orders.values()) {
            if (order.clientId.equals(clientId) && order.outTradeNo.equals(outTradeNo)) {
                return order;
            }
        }
        return null;
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
