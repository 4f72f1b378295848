package com.ss.union.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ss.union.game.sdk.SdkParamsConfig;
import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.ActivityRouter;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.common.stats.EventReporter;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 *  description: 支付账户
 *  Runs one payment at a time: validate, order from the server, pay dialog, the chosen way's pay
 *  URL, WeChat H5 page, result. The callback is answered exactly once per payment; a new payment
 *  replaces one still running. Server replies arrive on a background thread and are handled on the
 *  main thread.
 */
public class PayAccount implements PayDialog.PayCallback, PayAlertDialog.PayAlertListener {

    static final int WAY_WX_H5 = 1;

    private static PayAccount instance;

    private final String clientId;
    private final String signKey;
    private volatile String accessToken;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The payment in progress.
    private WeakReference<Activity> activityRef;
    private PayRequestData requestData;
    private SSPayCallback callback;
    private PayWayDialog payDialog;
    private PayAlertDialog alertDialog;
    /** Set while WXH5PayActivity is open; its result is this payment's result. */
    private boolean waitingWxResult;

    private PayAccount(SdkParamsConfig config) {
        this.clientId = config.getClientKey();
        this.signKey = config.getPayKey();
        // The user loaded at start; later logins hand over the token through setAccessToken.
        this.accessToken = SpipeData.instance().getAccessToken();
    }

    public static void init(Context context, SdkParamsConfig config) {
        if (instance == null) {
            instance = new PayAccount(config);
        }
    }

    public static PayAccount getInstance() {
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getClientId() {
        return clientId;
    }

    String getSignKey() {
        return signKey;
    }

    /**
     * Reports a pay event (category SDK_GAME) with the code as its value.
     */
    void sendEvent(String tag, String label, int code) {
        EventReporter.onEvent(activityRef != null ? activityRef.get() : null, "SDK_GAME", tag, label, code, 0);
    }

    public void pay(Activity activity, final PayRequestData requestData, SSPayCallback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.requestData = requestData;
        this.callback = callback;
        this.waitingWxResult = false;
        if (requestData == null || !requestData.isValid()) {
            answer(requestData, -2, "订单参数错误：out_trade_no、subject 不能为空，total_fee 须大于 0");
            return;
        }
        if (requestData.isOutTradeNoTooLong()) {
            answer(requestData, -2, "out_trade_no 长度不能超过 128");
            return;
        }
        if (requestData.isSubjectTooLong()) {
            answer(requestData, -2, "subject 长度不能超过 128");
            return;
        }
        UrlBuilder builder = new UrlBuilder(LoginUrls.ORDER_URL);
        requestData.fillUrlParams(builder);
        NetManager.getInstance().get(builder.toString(), new ReplyCallback(requestData) {
            @Override
            void onData(JSONObject data) {
                requestData.parseOrderResponse(data);
                requestData.setOrderNo(data.optString("order_no"));
                showPayDialog();
            }
        });
    }

    /**
     * Called by the pay dialog with the way the user picked: asks the server for that way's pay
     * URL and opens it.
     */
    void payWithWay(final PayRequestData requestData, final int way) {
        if (requestData != this.requestData) {
            return;
        }
        requestData.setWay(way);
        UrlBuilder builder = new UrlBuilder(LoginUrls.PAY_WAY_URL);
        requestData.fillUrlParams(builder);
        builder.addParam("order_no", requestData.getOrderNo());
        PayRequestData.Coupon coupon = requestData.getCurrentUsedCoupon();
        if (coupon != null && coupon.selected) {
            builder.addParam("coupon_id", coupon.getId());
        }
        NetManager.getInstance().get(builder.toString(), new ReplyCallback(requestData) {
            @Override
            void onData(JSONObject data) {
                String payUrl = data.optString("pay_url");
                if (way != WAY_WX_H5 || TextUtils.isEmpty(payUrl)) {
                    answer(requestData, -2, "不支持的支付方式");
                    return;
                }
                openWxH5Pay(payUrl);
            }
        });
    }

    private void openWxH5Pay(String payUrl) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            answer(requestData, -2, "支付发生错误");
            return;
        }
        waitingWxResult = true;
        ActivityRouter.FlowIntentBuilder.with(activity)
                .setClass(WXH5PayActivity.class)
                .setData(Uri.parse(payUrl))
                .putExtra("out_trade_no", requestData.getOutTradeNo())
                .setRequestCode(MobileActivity.REQUEST_WX_PAY_CODE)
                .jump();
    }

    /**
     * Takes the WeChat H5 page's result: "0" in pay_result is paid, anything else (also no result,
     * when the page was left with back) is not. Returns false for results this payment does not
     * wait for.
     */
    public boolean handleActivityResult(Intent data) {
        if (!waitingWxResult) {
            return false;
        }
        waitingWxResult = false;
        String result = data != null ? data.getStringExtra("pay_result") : null;
        if ("0".equals(result)) {
            answer(requestData, 0, "支付成功");
        } else {
            answer(requestData, -2, "支付未完成");
        }
        return true;
    }

    private void showPayDialog() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            answer(requestData, -2, "支付发生错误");
            return;
        }
        payDialog = new PayWayDialog(activity, requestData, this);
        payDialog.show();
    }

    /**
     * The pay dialog was closed without a way: ask whether to give up.
     */
    @Override
    public void onPayRequest(Activity activity, PayRequestData requestData) {
        if (requestData != this.requestData) {
            return;
        }
        alertDialog = new PayAlertDialog(activity, this, requestData);
        alertDialog.show();
    }

    /**
     * Continue paying: the pay dialog comes back as it was.
     */
    @Override
    public void onConfirmed(Activity activity, PayRequestData requestData) {
        dismissAlert();
        if (requestData != this.requestData || payDialog == null) {
            return;
        }
        payDialog.show();
    }

    @Override
    public void onCancelled(Activity activity) {
        dismissAlert();
        answer(requestData, -1, "取消支付");
    }

    private void dismissAlert() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Answers the payment's callback once and forgets the payment; an answer for a payment that
     * was replaced is dropped.
     */
    private void answer(PayRequestData requestData, int code, String message) {
        if (requestData != this.requestData) {
            return;
        }
        SSPayCallback callback = this.callback;
        this.callback = null;
        this.requestData = null;
        this.payDialog = null;
        this.waitingWxResult = false;
        if (callback != null) {
            callback.onPayResult(code, message);
        }
    }

    /**
     * A server reply for one payment, handled on the main thread: a refusal (or a reply that is
     * not the expected JSON) answers -2 with the server's description.
     */
    private abstract class ReplyCallback implements RequestCallback {

        private final PayRequestData requestData;

        ReplyCallback(PayRequestData requestData) {
            this.requestData = requestData;
        }

        abstract void onData(JSONObject data);

        @Override
        public void onError(final HttpException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    answer(requestData, -2, "网络错误：" + e.getMessage());
                }
            });
        }

        @Override
        public void onSuccess(final String result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestData != PayAccount.this.requestData) {
                        return;
                    }
                    JSONObject data;
                    try {
                        data = new JSONObject(result).optJSONObject("data");
                    } catch (Exception e) {
                        data = null;
                    }
                    if (data == null) {
                        answer(requestData, -2, "支付发生错误");
                        return;
                    }
                    requestData.parseError(data);
                    if (requestData.hasError()) {
                        answer(requestData, -2, requestData.getErrorDescription());
                        return;
                    }
                    onData(data);
                }
            });
        }
    }
}
