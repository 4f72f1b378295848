/*
 * Holds one announcement's title, HTML content, button text, link and image URL, built from the
 * server's JSON by parseAnnounceInfo and passed between screens as a Parcelable. The Parcel
 * constructor and writeToParcel must keep the same field order, because the five strings are read
 * back in exactly the order they were written.
 */
package com.ss.union.login.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One announcement shown before login. Parcelable, so the list travels in intents and fragment
 * arguments.
 */
public class AnnounceInfo implements Parcelable {
    public String title;
    /** HTML. */
    public String content;
    public String buttonText;
    public String linkUrl;
    public String imageUrl;

    public AnnounceInfo() {
    }

    protected AnnounceInfo(Parcel in) {
        // Reads in the same order writeToParcel writes: title, content, buttonText, linkUrl,
        // imageUrl.
        title = in.readString();
        content = in.readString();
        buttonText = in.readString();
        linkUrl = in.readString();
        imageUrl = in.readString();
    }

    /**
     * Reads the "announcements" array of the reply's data object; a missing array gives an empty list.
     */
    public static ArrayList<AnnounceInfo> parseAnnounceInfo(JSONObject data) throws JSONException {
        ArrayList<AnnounceInfo> list = new ArrayList<AnnounceInfo>();
        JSONArray array = data.optJSONArray("announcements");
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an entry is not an object, so one bad entry fails the
            // whole list rather than being skipped.
            JSONObject item = array.getJSONObject(i);
            AnnounceInfo info = new AnnounceInfo();
            // optString gives "" for a missing key, so parsed fields are never null; fields from
            // the no-argument constructor start as null.
            info.title = item.optString("title");
            info.content = item.optString("content");
            info.buttonText = item.optString("button_text");
            info.linkUrl = item.optString("link_url");
            info.imageUrl = item.optString("image_url");
            list.add(info);
        }
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(buttonText);
        dest.writeString(linkUrl);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<AnnounceInfo> CREATOR = new Creator<AnnounceInfo>() {
        @Override
        public AnnounceInfo createFromParcel(Parcel in) {
            return new AnnounceInfo(in);
        }

        @Override
        public AnnounceInfo[] newArray(int size) {
            return new AnnounceInfo[size];
        }
    };
}
