/*
 * Holds one share request's inputs in public fields set directly: the starting activity, the local
 * file paths, the media type and the class name to return to.
 */
package com.ss.union.sdk.videoshare.dto;

import android.app.Activity;

import java.util.ArrayList;

/**
 * 一次抖音分享的参数
 */
public class DouYinShareDTO {
    /** 发起分享的界面 */
    public Activity activity;
    /** 要分享的本地文件路径 */
    public ArrayList<String> pathList;
    public Type type;
    /** 分享结束后回到的界面（类名） */
    public String backClassName;

    /**
     * Each type carries the lowercase name getName returns.
     */
    public enum Type {
        VIDEO("video"),
        IMAGE("image");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
