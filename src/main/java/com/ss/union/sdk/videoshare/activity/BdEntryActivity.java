/*
 * Receives Douyin's reply intent after a share. onCreate passes the intent to handleIntent, which
 * calls back onResp or onErrorIntent. Each handled path shows a toast with the result message,
 * reports an event, and invokes the callback held by the manager. It then calls goBack, which
 * optionally starts the game activity named in the DTO, releases the session and finishes.
 */
package com.ss.union.sdk.videoshare.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.bytedance.sdk.account.common.api.BDApiEventHandler;
import com.bytedance.sdk.account.common.model.BaseReq;
import com.bytedance.sdk.account.common.model.BaseResp;
import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.bytedance.sdk.account.open.aweme.share.Share;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.sdk.videoshare.DouYinShareManager;
import com.ss.union.sdk.videoshare.callback.DouYinShareCallback;
import com.ss.union.sdk.videoshare.dto.DouYinShareDTO;
import com.ss.union.sdk.videoshare.result.DouYinShareResult;

/**
 * 抖音分享回调的Activity
 */
public class BdEntryActivity extends FragmentActivity
        implements BDApiEventHandler {
    public static final String TAG = "BdEntryActivity";
    TTOpenApi openApi;
    private EventTracker eventTracker = new EventTracker("SDK_GAME");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openApi = TTOpenApiFactory.create(this);
        openApi.handleIntent(getIntent(), this);
    }

    /**
     * The DTO is read before release because release clears it. Exceptions from building or
     * starting the intent are logged and swallowed, so release and finish still run. The component
     * is resolved inside this app's own package.
     */
    private void goBack() {

        // 返回游戏
        DouYinShareDTO dto = DouYinShareManager.getInstance().getShareDto();
        try {
            if (dto != null && !TextUtils.isEmpty(dto.backClassName)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getPackageName(), dto.backClassName));
                startActivity(intent);
            }
        } catch (Exception err) {
            Logger.e(TAG, "goback:" + err.getMessage());
        }
        // 回到游戏后释放资源
        DouYinShareManager.getInstance().release();
        finish();
    }

    /**
     * errno 0 reports a success event chosen by share type, defaulting to video when no DTO is
     * left. Any other code is looked up in EventTracker.ShareErrors.EVENT_NAMES, with a missing or
     * empty name reported as douyin_error_other.
     */
    private void reportErrno(int errno) {
        if (errno == 0) {
            String eventName = "douyin_share_type_video_success";
            DouYinShareDTO dto = DouYinShareManager.getInstance().getShareDto();
            if (dto != null) {
                eventName = (dto.type == DouYinShareDTO.Type.VIDEO ? "douyin_share_type_video_success" : "douyin_share_type_image_success");
            }
            eventTracker.onEvent(this, "share_douyin", eventName);
        } else {
            String eventName = EventTracker.ShareErrors.EVENT_NAMES.get(errno);
            eventName = TextUtils.isEmpty(eventName) ? "douyin_error_other" : eventName;
            eventTracker.onEventWithCode(this, "share_douyin_error_code", eventName, errno);
        }
    }

    private void failAndGoBack(DouYinShareResult result) {
        // The callback is null when the session was already released, for example by the stay-in
        // broadcast. The callback is then skipped, but goBack still runs.
        DouYinShareCallback callback = DouYinShareManager.getInstance().getCallback();
        if (callback != null) {
            callback.onFail(result);
        }
        goBack();
    }

    private void succeedAndGoBack(DouYinShareResult result) {
        DouYinShareCallback callback = DouYinShareManager.getInstance().getCallback();
        if (callback != null) {
            callback.onSuc(result);
        }
        goBack();
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // 分享的响应
        if (resp.getType() == Share.TYPE) {
            Share.Response response = (Share.Response) resp;
            DouYinShareResult result = new DouYinShareResult();
            result.setErrno(response.errorCode);
            UIUtils.displayToast(this, result.getErrMsg());
            reportErrno(response.errorCode);
            // Equal to response.errorCode, since it was set just above.
            if (result.getErrNo() == 0) {
                succeedAndGoBack(result);
            } else {
                failAndGoBack(result);
            }
        }
    }

    @Override
    public void onErrorIntent(@Nullable Intent intent) {
        Logger.d(TAG, "BdEntryActivity onErrorIntent");
        DouYinShareResult result = new DouYinShareResult();
        // Raised when the intent could not be parsed. It uses a fixed errno reported under
        // douyin_error_other.
        result.setErrno(DouYinShareResult.ERRNO_ERROR_INTENT);
        UIUtils.displayToast(this, result.getErrMsg());
        eventTracker.onEventWithCode(this, "share_douyin_error_code", "douyin_error_other", result.getErrNo());
        failAndGoBack(result);
    }
}
