/*
 * Holds a share's outcome as an error number and turns it into a user-facing message through a
 * table that each instance fills in its constructor. Zero means success; codes outside the table
 * get a generic failure text with the number appended. stayInDouYin is a separate flag the result
 * simply carries.
 */
package com.ss.union.sdk.videoshare.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 抖音分享的结果反馈
 */

public class DouYinShareResult {
    /**
     * Private, but 0 is also the default of errno, so a fresh result reads as success until
     * setErrno is called.
     */
    private static final int ERRNO_SUCCESS = 0;
    public static final int ERRNO_ERROR_INTENT = -202;
    public static final int ERRNO_NOT_INSTALLED = -1001;
    public static final int ERRNO_NOT_SUPPORT_SHARE = -1002;
    public static final int ERRNO_EMPTY_PATH_LIST = -1003;
    public static final int ERRNO_FILES_NOT_EXIST = -1004;
    public static final int ERRNO_NO_STORAGE_PERMISSION = -1005;

    private static final String ERRMSG_SUCCESS = "分享成功";
    private static final String ERRMSG_ERROR_INTENT = "分享失败，请稍后再试";
    private static final String ERRMSG_NOT_INSTALLED = "您好，您还未安装抖音，请安装后重试";
    private static final String ERRMSG_NOT_SUPPORT_SHARE = "您好，您的抖音版本暂不支持分享，请升级后重试";
    private static final String ERRMSG_EMPTY_PATH_LIST = "分享失败，分享的文件列表为空";
    private static final String ERRMSG_FILES_NOT_EXIST = "分享失败，分享的文件不存在";
    private static final String ERRMSG_NO_STORAGE_PERMISSION = "您好，请授予存储权限后重试";
    private static final String ERRMSG_OTHER = "分享失败，错误码：";

    /** 分享后用户留在了抖音 */
    public boolean stayInDouYin;
    private int errno;
    /**
     * One table per instance, rebuilt in every constructor call.
     */
    private Map<Integer, String> map = new HashMap<>();

    public DouYinShareResult() {
        map.put(ERRNO_SUCCESS, ERRMSG_SUCCESS);
        map.put(ERRNO_ERROR_INTENT, ERRMSG_ERROR_INTENT);
        map.put(ERRNO_NOT_INSTALLED, ERRMSG_NOT_INSTALLED);
        map.put(ERRNO_NOT_SUPPORT_SHARE, ERRMSG_NOT_SUPPORT_SHARE);
        map.put(ERRNO_EMPTY_PATH_LIST, ERRMSG_EMPTY_PATH_LIST);
        map.put(ERRNO_FILES_NOT_EXIST, ERRMSG_FILES_NOT_EXIST);
        map.put(ERRNO_NO_STORAGE_PERMISSION, ERRMSG_NO_STORAGE_PERMISSION);
    }

    public String getErrMsg() {
        // A code without an entry, e.g. -3, yields "分享失败，错误码：-3"; known codes return their own
        // message.
        if (map.get(errno) == null) {
            return ERRMSG_OTHER + errno;
        } else {
            return map.get(errno);
        }
    }

    public int getErrNo() {
        return errno;
    }

    /**
     * Any int is accepted; codes outside the table are handled by getErrMsg.
     */
    public void setErrno(int errNo) {
        this.errno = errNo;
    }
}
