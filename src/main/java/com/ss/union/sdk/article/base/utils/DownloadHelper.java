package com.ss.union.sdk.article.base.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.union.sdk.article.base.util.AppUtils;
import com.ss.union.sdk.article.base.util.UrlUtils;

/**
 * Downloads for web pages (download_app), through the system DownloadManager.
 */
public class DownloadHelper {

    /**
     * Queues url with the system DownloadManager, titled name (or the file name of the URL); the
     * finished download stays in the notification bar (the callers always pass showNotification
     * true). An invalid URL is ignored.
     */
    public static void download(String url, String name, Context context, boolean showNotification) {
        if (!isValidUrl(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /** The string resource for an error code; see AppUtils.getErrorMessageRes. */
    public static int getErrorMessageId(int code) {
        return AppUtils.getErrorMessageRes(code);
    }

    /** See UrlUtils.isValidUrl. */
    public static boolean isValidUrl(String url) {
        return UrlUtils.isValidUrl(url);
    }
}
