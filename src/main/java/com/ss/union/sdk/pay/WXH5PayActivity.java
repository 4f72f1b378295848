/*
 * Browser activity for an H5 WeChat payment page that finds out the result by asking the server
 * after the user comes back. Each resume that follows a pause starts a background query to
 * game_sdk/query_order for the trade number taken from the launch intent. The thread posts a
 * boolean through the WeakHandler, and handleMsg turns it into a pay_result extra of 0 for paid or
 * -2 otherwise, then finishes. Failed queries send pay_fail events with distinct codes and still
 * post false.
 */
package com.ss.union.sdk.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * description: 微信 H5 支付
 */

public class WXH5PayActivity extends BrowserActivity implements WeakHandler.IHandler {

    private String outTradeNo;
    private WeakHandler handler;
    /**
     * Set on pause so that only a resume after leaving the page starts a query; the first resume
     * does not.
     */
    private boolean paused;


    @Override
    public void handleMsg(Message msg) {
        Log.e(this.getClass().getSimpleName(), "handleMsg: " + msg);
        if (msg != null) {
            // msg.obj is the Boolean posted by queryTask. The result code given to setResult is 0
            // in both cases; only the extra differs.
            boolean paied = (boolean) msg.obj;
            Intent data = new Intent();
            data.putExtra("pay_result", paied ? "0" : "-2");
            setResult(0, data);
            finish();
        }
    }

    @Override
    protected void setupWindowFeatures() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        handler = new WeakHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            outTradeNo = intent.getStringExtra("out_trade_no");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null){
            // Removes a pending what=1 result message so that handleMsg is not delivered after the
            // activity is destroyed.
            handler.removeMessages(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            new Thread(queryTask).start();
        }
    }

    private Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            boolean result = false;
            String clientId = PayAccount.getInstance().getClientId();
            Log.e(this.getClass().getSimpleName(), "run: " + clientId);
            UrlBuilder builder = new UrlBuilder(LoginUrls.PAY_HOST + "/game_sdk/query_order");

            builder.addParam("out_trade_no", outTradeNo);
            builder.addParam("client_id", PayAccount.getInstance().getClientId());
            builder.addParam("way", "1");
            try {
                String response = NetworkUtils.executeGet(100 * 1024, builder.toString());
                // An empty response sends code 2 but does not return, so parsing it then fails and
                // a second event is sent.
                if (TextUtils.isEmpty(response)) {
                    PayAccount.getInstance().sendEvent("pay_fail", "weixin_payment_error", 2);
                }
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("data")) {
                    // Counts as paid only when data is boolean true; anything else leaves result
                    // false.
                    result = jsonObject.optBoolean("data", false);
                } else {
                    PayAccount.getInstance().sendEvent("pay_fail", "weixin_payment_error", 4);
                }
            } catch (JSONException e) {
                PayAccount.getInstance().sendEvent("pay_fail", "weixin_payment_error", 3);
            } catch (Exception e) {
                PayAccount.getInstance().sendEvent("pay_fail", "weixin_payment_error", 1);

            }
            // The result is posted even after a failure, so the activity finishes after every
            // query; what=1 matches the removal in onDestroy.
            if (handler != null) {
                Message msg = new Message();
                msg.obj = result;
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    };
}
