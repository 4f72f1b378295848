package com.ss.union.sdk.pay;

/**
 * 支付结果回调
 * Codes: 0 paid, -1 cancelled, -2 error (also a failed login before paying), 2 mandatory real-name
 * verification closed.
 */
public interface SSPayCallback {

    void onPayResult(int code, String result);

}
