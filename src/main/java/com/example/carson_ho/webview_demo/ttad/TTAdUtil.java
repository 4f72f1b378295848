package com.example.carson_ho.webview_demo.ttad;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.carson_ho.webview_demo.ttad.listener.BannerAdListener;
import com.example.carson_ho.webview_demo.ttad.listener.RewardVideoListener;

import adnetwork.AdNetwork;

/**
 * 广告工具类：初始化广告 SDK，显示激励视频和 banner 广告（同一时间最多一个 banner）.
 */
public class TTAdUtil {

    private static final String TAG = "ttad";

    private static TTAdUtil instance;

    private View banner;
    private BannerAdListener bannerListener;

    public static synchronized TTAdUtil getInstance() {
        if (instance == null) {
            instance = new TTAdUtil();
        }
        return instance;
    }

    /** 在 Application.onCreate 里初始化广告 SDK. */
    public void onApplication(Application application) {
        AdNetwork.init(application);
    }

    /** 游戏界面创建时调用；广告 SDK 不需要按界面做准备. */
    public void onActivity(Activity activity) {
        Log.d(TAG, "onActivity " + activity.getClass().getSimpleName());
    }

    /**
     * 显示激励视频广告.
     *
     * @param orientation 视频方向（1 竖屏），占位广告不区分
     */
    public void showRewardVideoAd(Activity activity, String codeId, int orientation, final RewardVideoListener listener) {
        AdNetwork.showRewardVideo(activity, codeId, new AdNetwork.RewardVideoCallback() {
            @Override
            public void onError(int code, String message) {
                listener.onError(code + ":" + message);
            }

            @Override
            public void onRewardVerify() {
                listener.onReward();
            }

            @Override
            public void onClose() {
                listener.onClose();
            }
        });
    }

    /**
     * 在界面底部显示 banner 广告，先关掉正在显示的那个.
     *
     * @param adCount 请求的广告个数，只显示一个
     */
    public void showNativeBanner(final Activity activity, String codeId, int adCount, final BannerAdListener listener) {
        closebanner();
        AdNetwork.loadBanner(activity, codeId, new AdNetwork.BannerCallback() {
            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }

            @Override
            public void onBannerLoad(View view) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
                activity.addContentView(view, params);
                banner = view;
                bannerListener = listener;
                listener.onShow();
            }
        });
    }

    /** 关闭 banner 广告. */
    public void closebanner() {
        if (banner == null) {
            return;
        }
        Log.d(TAG, "closebanner");
        ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
        bannerListener.onClose("closebanner");
        bannerListener = null;
    }
}
