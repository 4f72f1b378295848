// Stand-in for the Douyin open platform SDK (com.bytedance.sdk.account): no Douyin app is talked to; each request is
// answered at once by starting the caller's entry activity with the response in the intent's extras.
package com.bytedance.sdk.account.open.aweme.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.account.common.api.BDApiEventHandler;
import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;
import com.bytedance.sdk.account.common.model.SendAuth;
import com.bytedance.sdk.account.open.aweme.base.DYImageObject;
import com.bytedance.sdk.account.open.aweme.base.DYVideoObject;
import com.bytedance.sdk.account.open.aweme.base.IMediaObject;
import com.bytedance.sdk.account.open.aweme.share.Share;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * The open-platform API bound to one activity.
 */
public class TTOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";

    private static final String KEY_TYPE = "_dy_resp_type";
    private static final String KEY_ERROR_CODE = "_dy_resp_error_code";
    private static final String KEY_AUTH_CODE = "_dy_resp_auth_code";

    private final Activity activity;

    public TTOpenApi(Activity activity) {
        this.activity = activity;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Every installed Douyin counts as able to share. */
    public boolean isAppSupportShare() {
        return isAppInstalled();
    }

    /** Authorizes through the Douyin app: answered with a fresh auth code. */
    public boolean sendAuthLogin(SendAuth.Request request) {
        return answerAuth(request);
    }

    /** Authorizes through the in-app web page: answered the same way. */
    public boolean sendInnerWebAuthRequest(SendAuth.Request request) {
        return answerAuth(request);
    }

    private boolean answerAuth(SendAuth.Request request) {
        SendAuth.Response response = new SendAuth.Response();
        response.errorCode = BaseResp.ERR_OK;
        response.authCode = UUID.randomUUID().toString().replace("-", "");
        answer(request, response);
        return true;
    }

    /** Succeeds when every path of the request's media exists. */
    public void share(Share.Request request) {
        IMediaObject media = request.mMediaContent.mMediaObject;
        List<String> paths = media instanceof DYVideoObject ? ((DYVideoObject) media).mVideoPaths : ((DYImageObject) media).mImagePaths;
        boolean found = true;
        for (String path : paths) {
            if (!new File(path).exists()) {
                found = false;
            }
        }
        Share.Response response = new Share.Response();
        response.errorCode = found ? BaseResp.ERR_OK : BaseResp.ERR_COMMON;
        answer(request, response);
    }

    /**
     * Turns an intent sent by {@link #answer} back into its response for {@code handler.onResp};
     * any other intent goes to {@code handler.onErrorIntent}.
     */
    public void handleIntent(Intent intent, BDApiEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        int type = extras == null ? 0 : extras.getInt(KEY_TYPE, 0);
        BaseResp response;
        if (type == SendAuth.TYPE) {
            SendAuth.Response auth = new SendAuth.Response();
            auth.authCode = extras.getString(KEY_AUTH_CODE);
            response = auth;
        } else if (type == Share.TYPE) {
            response = new Share.Response();
        } else {
            handler.onErrorIntent(intent);
            return;
        }
        response.errorCode = extras.getInt(KEY_ERROR_CODE);
        handler.onResp(response);
    }

    /** Starts the request's entry activity with the response written into the intent's extras. */
    private void answer(BaseReq request, BaseResp response) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(activity.getPackageName(), request.callerLocalEntry));
        intent.putExtra(KEY_TYPE, response.getType());
        intent.putExtra(KEY_ERROR_CODE, response.errorCode);
        if (response instanceof SendAuth.Response) {
            intent.putExtra(KEY_AUTH_CODE, ((SendAuth.Response) response).authCode);
        }
        activity.startActivity(intent);
    }
}
