/*
 * Carries the outcome of a screen recording as an error code plus an optional message. getErrMsg
 * prefers a message set explicitly. Otherwise it looks the code up in a table built per instance,
 * and codes missing from the table get ERRMSG_UNKNOWN.
 */
package com.ss.union.sdk.videoshare.result;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 录屏的结果反馈
 */

public class ScreenRecordResult {
    public static final int ERRNO_SYSTEM_UNSUPPORT_SCREEN_RECORD = 1001;
    public static final int ERRNO_BUILD_VERSION_LESS_THAN_21 = 1002;
    public static final int ERRNO_NO_RECORD_AUDIO_PERMISSION = 1003;
    public static final int ERRNO_USER_CANCEL = 1004;
    public static final int ERRNO_UNKNOWN = 404;


    public static final String ERRMSG_SYSTEM_UNSUPPORT_SCREEN_RECORD = "您好，您的系统暂不支持录屏服务";
    public static final String ERRMSG_BUILD_VERSION_LESS_THAN_21 = "您好，您的系统暂不支持录屏服务";
    public static final String ERRMSG_NO_RECORD_AUDIO_PERMISSION = "您好，请授予录制音频权限后重试";
    public static final String ERRMSG_USER_CANCEL = "您好，您已取消录制视频";
    public static final String ERRMSG_UNKNOWN = "系统错误，请稍后再试";

    private String errMsg;
    private int errno;
    /**
     * Raw map keyed by autoboxed Integer; get(errno) autoboxes too, so the int codes match by
     * equals.
     */
    private Map map = new HashMap();

    public ScreenRecordResult() {
        map.put(ERRNO_SYSTEM_UNSUPPORT_SCREEN_RECORD, ERRMSG_SYSTEM_UNSUPPORT_SCREEN_RECORD);
        map.put(ERRNO_BUILD_VERSION_LESS_THAN_21, ERRMSG_BUILD_VERSION_LESS_THAN_21);
        map.put(ERRNO_NO_RECORD_AUDIO_PERMISSION, ERRMSG_NO_RECORD_AUDIO_PERMISSION);
        map.put(ERRNO_USER_CANCEL, ERRMSG_USER_CANCEL);
        map.put(ERRNO_UNKNOWN, ERRMSG_UNKNOWN);
    }

    /**
     * An empty errMsg counts as unset. For example, errno 1004 with no message returns the
     * user-cancel text. A fresh result has errno 0, which is not in the table, so it returns
     * ERRMSG_UNKNOWN.
     */
    public String getErrMsg() {
        if (!TextUtils.isEmpty(errMsg)) {
            return errMsg;
        }
        if (map.get(errno) == null) {
            return ERRMSG_UNKNOWN;
        } else {
            return (String) map.get(errno);
        }
    }

    public int getErrNo() {
        return errno;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setErrno(int errNo) {
        this.errno = errNo;
    }
}
