/*
 * Runs one share to the Douyin app. It validates the request, builds a media request, hands it to
 * TTOpenApi and listens for a broadcast saying the user stayed in Douyin. The constructor
 * registers that receiver and release unregisters it. The manager nulls its session after release,
 * so each session is released once. The outcome reaches the callback in one of two ways: through
 * the broadcast, via onStayInDouYin, or through BdEntryActivity, which reads this session's
 * callback and DTO via the manager.
 */
package com.ss.union.sdk.videoshare;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.base.DYImageObject;
import com.bytedance.sdk.account.open.aweme.base.DYMediaContent;
import com.bytedance.sdk.account.open.aweme.base.DYVideoObject;
import com.bytedance.sdk.account.open.aweme.base.IMediaObject;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.bytedance.sdk.account.open.aweme.share.Share;
import com.ss.union.gamecommon.util.FileUtils;
import com.ss.union.gamecommon.util.GameUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.sdk.videoshare.callback.DouYinShareCallback;
import com.ss.union.sdk.videoshare.dto.DouYinShareDTO;
import com.ss.union.sdk.videoshare.result.DouYinShareResult;

/**
 * 对应一次分享
 */

public class DouYinShareSession {
    protected EventTracker reporter = new EventTracker("SDK_GAME");
    private Context context;
    private DouYinShareCallback callback;
    private DouYinShareDTO shareDto;
    /**
     * Kept as a field so the exact instance registered in the constructor is the one unregistered
     * in release.
     */
    private BroadcastReceiver stayInDouYinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStayInDouYin();
        }
    };

    DouYinShareSession(Context context) {
        this.context = context;
        initReceiver();
    }

    private void initReceiver() {
        registerStayInReceiver();
    }

    private void registerStayInReceiver() {
        // Any broadcast with this action delivered to the context is taken as a stay-in-Douyin
        // success.
        context.registerReceiver(stayInDouYinReceiver, new IntentFilter("com.aweme.opensdk.action.stay.in.dy"));
    }

    private void unregisterStayInReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this must run only once per session.
        context.unregisterReceiver(stayInDouYinReceiver);
    }

    DouYinShareDTO getShareDto() {
        return shareDto;
    }

    void share(DouYinShareCallback callback, DouYinShareDTO shareDto) {
        // Stored first because every failure branch below, onStayInDouYin and BdEntryActivity all
        // read them back.
        this.callback = callback;
        this.shareDto = shareDto;
        DouYinShareResult failResult = new DouYinShareResult();
        // 检查是否安装抖音app
        TTOpenApi api = TTOpenApiFactory.create(shareDto.activity);
        // Checks run in a fixed order and the first failure wins. For example, an uninstalled app
        // with an empty path list reports only ERRNO_NOT_INSTALLED. Each failing branch shows a
        // toast, reports an error event, calls onFail, then releases through the manager, which
        // unregisters the receiver and drops this session.
        if (!api.isAppInstalled()) {
            failResult.setErrno(DouYinShareResult.ERRNO_NOT_INSTALLED);
            UIUtils.displayToast(shareDto.activity, failResult.getErrMsg());
            reporter.onEventWithCode(shareDto.activity.getApplicationContext(), "share_douyin_error_code",
                    "douyin_app_un_installed", failResult.getErrNo());
            this.callback.onFail(failResult);
            DouYinShareManager.getInstance().release();
            return;
        }

        // 检查是否支持分享功能
        if (!api.isAppSupportShare()) {
            failResult.setErrno(DouYinShareResult.ERRNO_NOT_SUPPORT_SHARE);
            UIUtils.displayToast(shareDto.activity, failResult.getErrMsg());
            reporter.onEventWithCode(shareDto.activity.getApplicationContext(), "share_douyin_error_code",
                    "douyin_app_un_sup", failResult.getErrNo());
            this.callback.onFail(failResult);
            DouYinShareManager.getInstance().release();
            return;
        }

        // 检查分享文件目录是否正确
        if (shareDto.pathList.isEmpty()) {
            failResult.setErrno(DouYinShareResult.ERRNO_EMPTY_PATH_LIST);
            UIUtils.displayToast(shareDto.activity, failResult.getErrMsg());
            reporter.onEventWithCode(shareDto.activity.getApplicationContext(), "share_douyin_error_code",
                    "douyin_error_other", failResult.getErrNo());
            this.callback.onFail(failResult);
            DouYinShareManager.getInstance().release();
            return;
        }

        // 检查读写权限
        if (!checkStoragePermission(shareDto)) {
            failResult.setErrno(DouYinShareResult.ERRNO_NO_STORAGE_PERMISSION);
            UIUtils.displayToast(shareDto.activity, failResult.getErrMsg());
            reporter.onEventWithCode(shareDto.activity.getApplicationContext(), "share_douyin_error_code",
                    "douyin_error_other", failResult.getErrNo());
            this.callback.onFail(failResult);
            DouYinShareManager.getInstance().release();
            return;
        }

        //检查文件是否存在
        if (!hasShareFiles(shareDto)) {
            failResult.setErrno(DouYinShareResult.ERRNO_FILES_NOT_EXIST);
            UIUtils.displayToast(shareDto.activity, failResult.getErrMsg());
            reporter.onEventWithCode(shareDto.activity.getApplicationContext(), "share_douyin_error_code",
                    "douyin_error_other", failResult.getErrNo());
            this.callback.onFail(failResult);
            DouYinShareManager.getInstance().release();
            return;
        }

        // 分享
        Share.Request request = new Share.Request();
        DYMediaContent mediaContent = new DYMediaContent();
        IMediaObject mediaObject;
        // Any type other than VIDEO is sent as images.
        if (shareDto.type == DouYinShareDTO.Type.VIDEO) {
            DYVideoObject videoObject = new DYVideoObject();
            videoObject.mVideoPaths = shareDto.pathList;
            mediaObject = videoObject;
        } else {
            DYImageObject imageObject = new DYImageObject();
            imageObject.mImagePaths = shareDto.pathList;
            mediaObject = imageObject;
        }
        mediaContent.mMediaObject = mediaObject;
        request.mMediaContent = mediaContent;
        // The type's name travels with the request as its state value.
        request.mState = shareDto.type.getName();
        // Must stay the fully qualified name of BdEntryActivity, the activity that parses Douyin's
        // returned intent.
        request.callerLocalEntry = "com.ss.union.sdk.videoshare.activity.BdEntryActivity";

        // The session is not released here. It stays alive until the stay-in broadcast or
        // BdEntryActivity's goBack releases it. The event records the type sent, not the outcome.
        api.share(request);
        reporter.onEvent(shareDto.activity.getApplicationContext(), "share_douyin", (shareDto.type == DouYinShareDTO.Type.VIDEO ? "douyin_share_type_video" : "douyin_share_type_image"));
    }

    private boolean checkStoragePermission(DouYinShareDTO shareDto) {
        // Both read and write permissions are required; missing either one fails the share.
        return GameUtils.checkPermission(shareDto.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && GameUtils.checkPermission(shareDto.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasShareFiles(DouYinShareDTO shareDto) {
        for (String path : shareDto.pathList) {
            if (FileUtils.exists(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports success with stayInDouYin set and errno 0. The event name falls back to the video
     * success name when the DTO is already cleared. After the release call the manager holds no
     * session, so a later response in BdEntryActivity finds no callback and does not report twice.
     */
    private void onStayInDouYin() {
        if (callback != null) {
            DouYinShareResult result = new DouYinShareResult();
            result.stayInDouYin = true;
            result.setErrno(0);
            callback.onSuc(result);
        }
        String eventName = "douyin_share_type_video_success";
        if (shareDto != null) {
            eventName = (shareDto.type == DouYinShareDTO.Type.VIDEO ? "douyin_share_type_video_success" : "douyin_share_type_image_success");
        }
        reporter.onEvent(context, "share_douyin", eventName);
        DouYinShareManager.getInstance().release();
    }

    DouYinShareCallback getCallback() {
        return callback;
    }

    /**
     * Only the receiver, callback and DTO are cleared; the context reference stays.
     */
    public void release() {
        unregisterStayInReceiver();
        this.callback = null;
        this.shareDto = null;
    }
}
