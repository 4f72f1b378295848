package com.ss.union.sdk.article.base.util;

/**
 * Error texts for the download and account requests.
 */
public class DownloadHelper {

    /** The string resource for an error code; see AppUtils.getErrorMessageRes. */
    public static int getErrorStringId(int code) {
        return AppUtils.getErrorMessageRes(code);
    }
}
