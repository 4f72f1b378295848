package com.example.carson_ho.webview_demo.ttad.listener;

/**
 * Banner 广告回调.
 */
public interface BannerAdListener {

    /** 广告已显示. */
    void onShow();

    /** 没有广告或请求失败. */
    void onError(int code, String msg);

    /** 广告已关闭. */
    void onClose(String msg);
}
