package com.ss.union.sdk.article.base.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of a web page's gallery: its URL and optional fallback URLs.
 */
public class ImageItem {
    public String url;
    /** Further addresses of the same image, tried when url fails; may be null. */
    public List<String> urlList;

    public ImageItem(String url, List<String> urlList) {
        this.url = url;
        this.urlList = urlList;
    }

    /**
     * Reads {"url", "url_list"}; url_list entries are strings or {"url": ...}.
     */
    public static ImageItem fromJson(JSONObject json, boolean isGif) throws JSONException {
        List<String> urlList = null;
        JSONArray array = json.optJSONArray("url_list");
        if (array != null) {
            urlList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object entry = array.get(i);
                String entryUrl = entry instanceof JSONObject ? ((JSONObject) entry).optString("url") : String.valueOf(entry);
                if (!TextUtils.isEmpty(entryUrl)) {
                    urlList.add(entryUrl);
                }
            }
        }
        return new ImageItem(json.optString("url", null), urlList);
    }

    /** True when there is at least one address to load the image from. */
    public boolean isValid() {
        return !TextUtils.isEmpty(url) || (urlList != null && !urlList.isEmpty());
    }
}
