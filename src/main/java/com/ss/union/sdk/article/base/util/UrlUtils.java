package com.ss.union.sdk.article.base.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * URL checks.
 */
public class UrlUtils {

    /** True for an http or https URL with a host, e.g. "https://a.example/p"; false for null. */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        return ("http".equals(scheme) || "https".equals(scheme)) && !TextUtils.isEmpty(uri.getHost());
    }
}
