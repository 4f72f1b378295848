package com.ss.union.gamecommon.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Appends URL-encoded query parameters to a URL (which may already have a query).
 */
public class UrlBuilder {

    private final StringBuilder url;
    private boolean hasQuery;

    public UrlBuilder(String url) {
        this.url = new StringBuilder(url);
        // Any '?' in the given URL counts as an existing query, wherever it appears.
        this.hasQuery = url.indexOf('?') >= 0;
    }

    public UrlBuilder addParam(String name, String value) {
        // last is 0 for an empty URL. With a query present, "u?" gets no extra '&' but "u?x=1"
        // does.
        char last = url.length() == 0 ? 0 : url.charAt(url.length() - 1);
        if (!hasQuery) {
            url.append('?');
            hasQuery = true;
        } else if (last != '?' && last != '&') {
            url.append('&');
        }
        // A null value gives "name=" with an empty value.
        url.append(encode(name)).append('=').append(encode(value == null ? "" : value));
        return this;
    }

    public UrlBuilder addParam(String name, int value) {
        return addParam(name, String.valueOf(value));
    }

    public UrlBuilder addParam(String name, long value) {
        return addParam(name, String.valueOf(value));
    }

    public UrlBuilder addParam(String name, double value) {
        return addParam(name, String.valueOf(value));
    }

    public String build() {
        return url.toString();
    }

    @Override
    public String toString() {
        return build();
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new AssertionError(e);
        }
    }
}
