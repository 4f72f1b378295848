/*
 * Receives the result of an authorization request from the open-platform SDK and passes it on
 * inside the app. onCreate hands the launching intent to the SDK helper, with this activity as the
 * handler, and onResp turns the auth response into a local broadcast that carries either the auth
 * code or the error code. The activity then returns to the login screen and finishes at once, so
 * it never stays visible.
 */
package com.ss.union.game.sdk.bdopen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bytedance.sdk.account.common.api.BDApiEventHandler;
import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;
import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.ss.union.login.sdk.activity.MobileActivity;

public class BdEntryActivity extends FragmentActivity implements BDApiEventHandler {
    private static final String TAG = "BdEntryActivity";
    TTOpenApi apiHelper;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate: BdEntryActivity");
        apiHelper = TTOpenApiFactory.create(this);
        // This activity is passed as the event handler, so it receives the parsed result through
        // onResp, onReq or onErrorIntent.
        apiHelper.handleIntent(getIntent(), this);
        Intent intent = new Intent(BdEntryActivity.this, MobileActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing login activity back to the front
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    public void onErrorIntent(Intent intent) {
        //错误数据
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e(TAG, "onReq: ");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // The cast assumes every response is an authorization response, and any other response
        // type throws here.
        SendAuth.Response authResponse = (SendAuth.Response) baseResp;
        Log.e(TAG, "onResp: " + authResponse.authCode);
        Intent intent = new Intent();
        if (authResponse.isSuccess()) {
            intent.setAction("douyin.success");
            intent.putExtra("code", authResponse.authCode);
        } else {
            intent.setAction("douyin.fail");
            intent.putExtra("errorCode", authResponse.errorCode);
        }
        // A local broadcast stays inside this process, so a receiver must register with the same
        // LocalBroadcastManager for the success or fail action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
