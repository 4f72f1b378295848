package com.example.carson_ho.webview_demo.ttad.listener;

/**
 * 激励视频广告回调.
 */
public interface RewardVideoListener {

    /** 获得奖励. */
    void onReward();

    /** 没有广告或请求失败. */
    void onError(String msg);

    /** 广告关闭（获得奖励之后）. */
    void onClose();
}
