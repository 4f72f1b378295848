/*
 * Holds one payment order from start to finish: the caller's trade number, subject and integer
 * fee, then a signed request body built by fillUrlParams, then the server's order response parsed
 * into a display title, the fee divided by 100, pay ways, a sub way and coupons. Coupons are kept
 * only when their minimum recharge does not exceed totalFee, and they are sorted by money from
 * largest down. The dialog records the chosen coupon as currentUsedCoupon. Error fields come from
 * the setters or from parseError, and hasError treats any positive code as a failure.
 */
package com.ss.union.sdk.pay;

import android.text.TextUtils;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringEncryptUtils;
import com.ss.union.gamecommon.util.UrlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  description: 支付接口数据
 */
public class PayRequestData {

    private String outTradeNo;
    private String subject;
    private int totalFee;
    private String orderNo;
    private int errorCode = 0;
    private String errorDescription = "";
    /**
     * Boxed Float that stays null until parseOrderResponse runs.
     */
    private Float totalFeeYuan;
    private int payMode;
    /**
     * Distinct way codes from the order response, kept in the order first seen.
     */
    private List<Integer> ways = new ArrayList<>();
    private int subWay = 1;
    private String telephone;
    private String title;
    private String payUrl;
    private int way;

    /**
     * Package-private so PayDialog can read and select entries directly; it is replaced as a whole
     * when a response carries coupons.
     */
    List<Coupon> coupons = new ArrayList<>();
    private Coupon currentUsedCoupon;

    public PayRequestData(String outTradeNo, String subject, int totalFee) {
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.totalFee = totalFee;
    }

    /**
     * A JSON error stops the loop and returns the coupons collected so far.
     */
    private List<Coupon> parseCoupons(JSONArray couponsArray) {
        List<Coupon> coupons = new ArrayList<>();
        try {
            for (int i = 0; i < couponsArray.length(); i++) {
                JSONObject couponJSON = couponsArray.getJSONObject(i);
                Coupon coupon = new Coupon();
                coupon.id = couponJSON.optInt("id");
                coupon.couponId = couponJSON.optInt("coupon_id");
                coupon.couponName = couponJSON.optString("coupon_name");
                // 优惠券面额除以100即为元数。
                coupon.money = couponJSON.optInt("money") / 100F;
                coupon.minRecharge = couponJSON.optInt("min_recharge");
                // The filter compares raw units: min_recharge 500 passes for totalFee 600 but not
                // for 400. A kept coupon then stores it divided by 100 as a float, so 550 becomes
                // 5.5.
                if (totalFee - coupon.minRecharge >= 0) {
                    coupon.minRecharge = coupon.minRecharge / 100;
                    coupons.add(coupon);
                    // Time and used fields are read only for coupons that pass the filter.
                    coupon.startTime = couponJSON.optLong("start_time");
                    coupon.endTime = couponJSON.optLong("end_time");
                    coupon.used = couponJSON.optBoolean("used");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coupons;
    }

    String getPayUrl() {
        return payUrl;
    }

    void setWay(int way) {
        this.way = way;
    }

    /**
     * TreeMap orders keys alphabetically, so the string to sign lists access_token, client_id,
     * out_trade_no, subject and total_fee, joined by &, then adds &key= and the sign key before
     * MD5 hashing. Any exception leaves the builder with only the params added before it.
     */
    void fillUrlParams(UrlBuilder builder) {
        try {
            Map<String, Object> input = new TreeMap<>();
            // Null credentials become empty strings so that their keys are still signed.
            input.put("client_id", PayAccount.getInstance().getClientId() != null ? PayAccount.getInstance().getClientId() : "");
            input.put("access_token", PayAccount.getInstance().getAccessToken() != null ? PayAccount.getInstance().getAccessToken() : "");
            input.put("out_trade_no", outTradeNo);
            input.put("subject", subject);
            input.put("total_fee", totalFee);
            StringBuilder signStringBuilder = new StringBuilder();
            JSONObject contentJson = new JSONObject();
            int i = 0;
            for (Map.Entry<String, Object> param : input.entrySet()) {
                contentJson.put(param.getKey(), param.getValue());
                signStringBuilder.append(param.getKey()).append("=").append(param.getValue());
                i++;
                // The & goes between entries only; the count check skips it after the last one.
                if (i != input.size()) {
                    signStringBuilder.append("&");
                }
            }
            signStringBuilder.append("&key=").append(PayAccount.getInstance().getSignKey());
            String signString = signStringBuilder.toString();
            if (Logger.debug()) {
                Logger.d("PaySdk", "UnifiedOrder signString built");
            }

            // sign and sign_type are added to the JSON after hashing, so they are not part of the
            // signed string.
            String sign = StringEncryptUtils.encrypt(signString, "MD5");
            contentJson.put("sign", sign);
            contentJson.put("sign_type", "MD5");
            builder.addParam("content", contentJson.toString());
            builder.addParam("way", way);
            builder.addParam("sub_way", subWay);
            builder.addParam("biz_id", 10);
        } catch (Exception ignored) {
        }
    }

    void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * Missing fields fall back to subject and totalFee; for example, total_fee 1999 gives 19.99.
     */
    void parseOrderResponse(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            title = json.optString("subject", subject);
            totalFeeYuan = json.optInt("total_fee", totalFee) / 100F;
            payMode = 1;
            // ways arrives as a JSON array encoded in a string. When the key is missing, the empty
            // string makes new JSONArray throw, which skips coupons and sub_way too.
            JSONArray waysJson = new JSONArray(json.optString("ways"));
            int len = waysJson.length();
            for (int i = 0; i < len; i++) {
                if (!this.ways.contains(waysJson.optInt(i))) {
                    this.ways.add(waysJson.optInt(i));
                }
            }
            String couponsJson = json.optString("coupons");
            if (!TextUtils.isEmpty(couponsJson)) {
                coupons = parseCoupons(new JSONArray(couponsJson));
                // Sorted descending by money so that the first coupon is the largest discount.
                Collections.sort(coupons, new Comparator<Coupon>() {
                    int compareCoupons(Coupon o1, Coupon o2) {
                        return Float.compare(o2.money, o1.money);
                    }

                    @Override
                    public int compare(Coupon o1, Coupon o2) {
                        return compareCoupons(o1, o2);
                    }
                });
            }
            subWay = json.optInt("sub_way", 1);
        } catch (Exception ignored) {
        }
    }

    String getTitle() {
        return title;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Missing keys reset the code to 0 and the description to empty.
     */
    void parseError(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            errorCode = json.optInt("error_code", 0);
            errorDescription = json.optString("description", "");
        } catch (Exception ignored) {
        }
    }

    Float getTotalFeeYuan() {
        return totalFeeYuan;
    }

    int getPayMode() {
        return payMode;
    }

    List<Integer> getWays() {
        return ways;
    }

    int getSubWay() {
        return subWay;
    }

    String getTelephone() {
        return telephone;
    }

    public Coupon getCurrentUsedCoupon() {
        return currentUsedCoupon;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getSubject() {
        return subject;
    }

    public int getTotalFee() {
        return totalFee;
    }

    String getOrderNo() {
        return orderNo;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorDescription() {
        return errorDescription;
    }

    /**
     * For example, a totalFee of 0 or an empty subject fails.
     */
    boolean isValid() {
        return !TextUtils.isEmpty(outTradeNo) && !TextUtils.isEmpty(subject) && totalFee > 0;
    }

    boolean isOutTradeNoTooLong() {
        return outTradeNo != null && outTradeNo.length() > 128;
    }

    boolean isSubjectTooLong() {
        return subject != null && subject.length() > 128;
    }

    /**
     * Accepts way codes 1, 2, 4, 5 and 6 only; 0, the default before setWay, fails.
     */
    boolean isWayValid() {
        return way == 2 || way == 1 || way == 4 || way==5 || way==6;
    }

    /**
     * Only positive codes count as errors; zero and negative codes do not.
     */
    boolean hasError() {
        return errorCode > 0;
    }

    public void setCurrentUsedCoupon(Coupon currentUsedCoupon) {
        this.currentUsedCoupon = currentUsedCoupon;
    }

    /**
     * money is the raw value divided by 100; selected is not parsed and is set by the dialogs.
     */
    static class Coupon {
        int id;
        int couponId;
        String couponName;
        float money;
        float minRecharge;
        long startTime;
        long endTime;
        boolean used;

        public int getId() {
            return id;
        }

        boolean selected;

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getCouponName() {
            return couponName;
        }

        public float getMoney() {
            return money;
        }

        public float getMinRecharge() {
            return minRecharge;
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
