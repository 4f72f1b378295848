/*
 * Checks that DouYinShareResult.getErrMsg returns a fixed message for each errno it knows and, for
 * any other code, negative or positive, a generic failure message with the code appended.
 */
package com.ss.union.sdk.videoshare;

import static org.junit.Assert.assertEquals;

import com.ss.union.sdk.videoshare.result.DouYinShareResult;

import org.junit.Test;

/** DouYinShareResult: the message shown for each errno, unknown codes falling back. */
public class DouYinShareResultTest {

    @Test
    public void messagePerErrnoAndFallbackForUnknownCodes() {
        assertEquals("分享成功", messageOf(0));
        assertEquals("分享失败，请稍后再试", messageOf(-202));
        assertEquals("您好，您还未安装抖音，请安装后重试", messageOf(-1001));
        assertEquals("您好，您的抖音版本暂不支持分享，请升级后重试", messageOf(-1002));
        assertEquals("分享失败，分享的文件列表为空", messageOf(-1003));
        assertEquals("分享失败，分享的文件不存在", messageOf(-1004));
        assertEquals("您好，请授予存储权限后重试", messageOf(-1005));
        assertEquals("分享失败，错误码：-2", messageOf(-2));
        assertEquals("分享失败，错误码：20015", messageOf(20015));
    }

    /**
     * A fresh result for each errno, so no state from an earlier code carries over.
     */
    private static String messageOf(int errno) {
        DouYinShareResult result = new DouYinShareResult();
        result.setErrno(errno);
        return result.getErrMsg();
    }
}
