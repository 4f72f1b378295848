package com.example.carson_ho.webview_demo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carson_ho.webview_demo.ttad.TTAdUtil;
import com.example.carson_ho.webview_demo.ttad.listener.BannerAdListener;
import com.example.carson_ho.webview_demo.ttad.listener.RewardVideoListener;
import com.lemuellabs.h5box.H5BoxWebkit;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TalkingDataGA;
import com.xgm.jjqxtx.dy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivityWebkit extends Activity {
    WebView mWebview;
    WebSettings mWebSettings;
    /**
     * Set at the start of onCreate and read by the handlers and bridge methods to reach the
     * current activity; null until then.
     */
    public static Activity activity;
    AudioMngHelper audio;
    ViewGroup vg;
    TextView tishi;
    /**
     * Gets the single message posted 30000 ms after the overlay is built (see below) and swaps the
     * overlay's hint text; the message's contents are ignored.
     */
    Handler handlertishi = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tishi.setText("网络不给力，请检查网络后重试");
        }
    };
    /**
     * Created during field setup on the main thread, so the rewarded-video call always runs on the
     * main looper, even when videoAD posts from the bridge thread.
     */
    public Handler handlerjj = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TTAdUtil.getInstance().showRewardVideoAd(activity,"YOUR_REWARD_VIDEO_CODE_ID", 1, new RewardVideoListener() {
                // Each message builds a new listener, so this flag starts false for every ad
                // shown.
                boolean rewarded;
                @Override
                public void onReward() {
                    Log.e("ttad", "onReward");
                    rewarded = true;

                }

                @Override
                public void onError(String msg) {
                    Log.e("ttad", "onError:" + msg);
                }

                @Override
                public void onClose() {
                    if (!rewarded) return; // 没看完就关掉的视频不发奖励
                    // Reached only when onReward fired before onClose; SDK.AdSuccess() is the
                    // page's reward entry point.
                    mWebview.evaluateJavascript("SDK.AdSuccess();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            });
        }
    };
    public Handler handlerinit = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    public void tanchuan(){
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Must come first: the analytics calls below and every bridge method read this static
       // field.
       activity = MainActivityWebkit.this;
        TalkingDataGA.init(
                activity,"YOUR_TALKINGDATA_APP_ID","狙击前线突袭_douyin");
        // The account is keyed by the device ID from the analytics library and typed anonymous, so
        // events are grouped per device, not per logged-in user.
        TDGAAccount account = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(activity));//账号设置
        account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
        account.setGameServer("1.01");
        SDKDemoUtils.hideBottomUIMenu(activity);
        mWebview = new WebView(this);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebview.getSettings().setDomStorageEnabled(true); // 打开本地DOM存储
        mWebview.getSettings().setAppCacheEnabled(true);
        //让WebView能够响应点击
        mWebview.setFocusableInTouchMode(true);
        mWebview.setFocusable(true);
        String appCacheDir = this.getApplication().getCacheDir().getAbsolutePath();
        // The returned path is discarded; getDir only creates the private "cache" directory if it
        // is missing.
        this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebview.getSettings().setAppCachePath(appCacheDir);
        mWebview.getSettings().setDatabaseEnabled(true);
        // ping 最长要等 100 秒，放到后台线程，不卡住界面
        final WebSettings settings = mWebview.getSettings();
        // On a successful ping, LOAD_DEFAULT uses normal HTTP caching; otherwise
        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when expired and goes to the network
        // only for entries not cached.
        new Thread(new Runnable() {
            public void run() {
                if(ping()){
                    settings.setCacheMode(settings.LOAD_DEFAULT);
                }else{
                    tanchuan();
                    settings.setCacheMode(settings.LOAD_CACHE_ELSE_NETWORK);
                }
            }
        }).start();
        mWebview.getSettings().setAllowFileAccess(true);

        mWebSettings = mWebview.getSettings();

        //设置适应屏幕
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //加载的网页
        mWebview.loadUrl("file:///android_asset/web/index.html");
        setContentView(mWebview);
        //页面内的链接在当前WebView中打开
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link into this same view and returning true keeps navigation
                // inside the app rather than handing it to a browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

        });


        TTAdUtil.getInstance().onActivity(activity);
        // On success the user ID is stored and loginCallBack is tried; if the page has not called
        // GameStart yet, that call returns early and GameStart retries it later.
        mStatusCallback = new StatusCallback() {
            @Override
            public void onSuccess(String accessToken, long expiresIn, String userId, int userType) {
                Log.e("SS", "accessToken = " + accessToken + " uid = " + userId + " user_type =" + userType);
                //登陆成功
                loginUID =  userId+"";
                loginCallBack();
            }
            @Override
            public void onException(Exception e) {
                //登陆异常
                Toast.makeText(MainActivityWebkit.this, "登陆发生异常:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("qygad", "登陆失败"+e);
            }
        };
        // Starts login; the outcome arrives only through mStatusCallback.
        SsGameApi.tryLogin(this, 2, mStatusCallback);


        // Pages reach this object as window.android, and only the @JavascriptInterface methods can
        // be called. These methods run on a WebView background thread, so UI and SDK work is
        // posted to the main thread. payname and paycount are parallel arrays indexed by the pay
        // id; entry 0 is an empty placeholder.
        mWebview.addJavascriptInterface(new Object() {

            /**
             * JS调用java的支付
             */
            public String[] payname = new String[]{"","10000金币","60600金币",
                    "306000金币","701000金币",
                    "1330000金币","3450000金币","特惠礼包","周卡"};public int[] paycount = new int[]{0,100,600,3000,6800,12800,32800,100,1000};
            public  @JavascriptInterface void exitGame(){
                System.out.println("JS调Java退出");
            }
            public  @JavascriptInterface void videoAD(int id){
                System.out.println("JS调Java视频广告"+id);
                // The id is ignored; message 1 goes to handlerjj after 300 ms, which then shows
                // the rewarded video.
                handlerjj.sendEmptyMessageDelayed(1,300);
            }

            public  @JavascriptInterface void showAD(int id){
                System.out.println("JS调Java插屏广告"+id);
            }
            public  @JavascriptInterface void quitgame(){
                // System.exit ends the process right away instead of waiting for finish() to run
                // the rest of the lifecycle.
                activity.finish();
                System.exit(0);
            }

            public  @JavascriptInterface void closebanner(){
                Log.d("qygad", "关闭");
                // Banner views belong to the UI, so closing runs on the main thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        TTAdUtil.getInstance().closebanner();//关闭banner广告
                        SDKDemoUtils.hideBottomUIMenu(activity);
                    }
                });
            }
            public  @JavascriptInterface void showBanner(int id){
                System.out.println("JS调Java的Banner广告"+id);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        TTAdUtil.getInstance().showNativeBanner(activity,"YOUR_BANNER_CODE_ID", 1, new BannerAdListener() {
                            @Override
                            public void onError(int code, String msg) {
                                Log.e("ttad", "msg:" + msg + "code" + code);

                            }

                            @Override
                            public void onClose(String msg) {
                                Log.e("ttad", "onClose:" + msg);

                            }

                            @Override
                            public void onShow() {

                            }
                        });//调用显示banner广告
                        SDKDemoUtils.hideBottomUIMenu(activity);
                    }
                });
            }


            // Returns true for every id.
            public  @JavascriptInterface boolean showGGBtn(int id){
                System.out.println("JS调Java按钮判断了");
                return true;
            }


            public  @JavascriptInterface void tongji(String id){
                System.out.println("JS调Java的统计=====>"+id);
                // The page's string is used as the analytics event name as-is.
                TalkingDataGA.onEvent(id);
            }

            // This is the page-side half of the login handshake: it removes the loading overlay
            // and marks the game as loaded.
            public  @JavascriptInterface void GameStart(){
                Log.d("qygad", "进入游戏");
                Log.i("qygad","vg:"+vg);
                MainActivityWebkit.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // vg is kept after removal, so a repeat call finds no parent and only sets
                        // visibility again.
                        if (vg!=null){
                            ViewGroup p = (ViewGroup) vg.getParent();
                            Log.i("qygad","p:"+p);
                            if (p!=null){
                                p.removeView(vg);
                            }
                            vg.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                isLoadGame = true;
                // If login already succeeded, this call delivers SDK.LoginFinish; otherwise the
                // login callback delivers it later.
                loginCallBack();
            }
            /**
             * 回合开始时
             * @param id 回合id
             */
            public  @JavascriptInterface void onBegin(String id){
                Log.d("qygad","onBegin"+id);
                TDGAMission.onBegin(id);//回合开始时
            }
            /**
             * 回合完成时 作为回合分析的一部分，可用于跟踪回合完成人数
             * @param id 回合id
             */
            public  @JavascriptInterface void onCompleted(String id){
                Log.d("qygad","onCompleted"+id);
                TDGAMission.onCompleted(id);//回合成功时
            }

            /**
             * 回合失败时 （如 19 级boss没杀死） 作为回合分析的一部分，可用于跟踪回合失败人数
             * @param id 回合Id
             * @param cause 回合失败的原因(如boss级别太高，打不过)
             */
            public  @JavascriptInterface void onFailed(String id,String cause){
                Log.d("qygad","onFailed"+id+"cause"+cause);
                TDGAMission.onFailed(id, cause);//回合失败时
            }
            // _id must be in 0..8, the range of payname and paycount; any other value throws
            // ArrayIndexOutOfBoundsException inside the Runnable below.
            public   @JavascriptInterface void pay(final int _id){
                System.out.println("JS调Java支付"+_id);
                Log.d("qygad", "支付id"+_id);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The order ID is the current time in ms joined with the item name, and
                        // the amount comes from paycount; for example, id 3 at time 1700000000000
                        // makes order "1700000000000" + payname[3] with amount 3000. The second
                        // timestamp, in the log line, may differ by a few ms.
                        PayRequestData payRequestData = new PayRequestData(System.currentTimeMillis()+payname[_id], payname[_id], paycount[_id]);
                        Log.d("qygad","订单"+System.currentTimeMillis()+payname[_id]+"name"+payname[_id]+"jine"+paycount[_id]);
                        SsGameApi.tryPay(MainActivityWebkit.this, payRequestData, new SSPayCallback() {
                            @Override
                            public void onPayResult(int sscode, final String result) {
                                String info = result;
                                // Code 0 tells the page SDK.PaySuccess(id). -1 and -2 swap in a
                                // fixed message, and any other code keeps the SDK's result text;
                                // every code ends in a toast.
                                if (sscode == 0){
                                    info = "支付成功";
                                    // The callback's thread is not known, and evaluateJavascript
                                    // must run on the main thread, so the call is posted there.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mWebview.evaluateJavascript("SDK.PaySuccess("+_id+");", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {

                                                }
                                            });
                                        }
                                    });
                                }else if(sscode == -1){
                                    info = "取消支付";
                                }else if(sscode == -2){
                                    info = "支付发生错误";
                                }
                                    Toast.makeText(MainActivityWebkit.this, "sscode = " +sscode +" "+ info, Toast.LENGTH_SHORT).show();
                                Log.i("qygad", "onPayResult : sscode = " + sscode+" result = "+info);
                            }
                        });
                        SDKDemoUtils.hideBottomUIMenu(activity);
                    }
                });

            }
        },"android");

        mWebview.setWebChromeClient(new WebChromeClient(){
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("标题在这里");
            }

            public void onProgressChanged(WebView view, int progress) {
                // Progress is only logged; at 100 the overlay reference is logged too.
                if(progress < 100){
                    System.out.println("加载进度"+progress+"%");
                }else if(progress == 100){
                    System.out.println("加载进度"+progress+"%");
                    Log.i("qygad",vg+"");
                }
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("开始加载了");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("结束加载了");
            }
        });
        // Built for its effects on the activity and WebView; no reference is kept.
        new H5BoxWebkit(activity,mWebview);
        audio = new AudioMngHelper(this);
        // vg is null on each new activity instance, so the overlay is built once per onCreate.
        if (vg==null){
             vg = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.loading,null);
            ImageView im = (ImageView) vg.findViewById(R.id.imageView3);
            tishi = (TextView) vg.findViewById(R.id.textView2);
            // Fires 30 s from now whether or not the game has started.
            handlertishi.sendEmptyMessageDelayed(1,30000);
            // X scales from 0 to 1 about the left edge (pivot x 0.0) while Y stays at 1 about the
            // centre, so the image grows left to right like a bar. It restarts every 1000 ms
            // without end.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f,1.0f,1.0f,1.0f, ScaleAnimation.RELATIVE_TO_SELF,0.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setDuration(1000);
            im.startAnimation(scaleAnimation);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Stacked over the WebView from setContentView and sized to fill it, the overlay hides
            // the page until GameStart removes it.
            this.addContentView(vg, flp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //通知 SDK Activity 配置的改变
        SsGameApi.onConfigChange(this, newConfig.orientation);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("-------------onKeyDown--------keyCode"+keyCode);
        // Back goes to the previous page and also calls SDK.quitWindow() in the page; the key is
        // not consumed here and falls through to return false.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            //返回键时返回事件交给WebView处理
            mWebview.goBack();//返回上一页面
            // onKeyDown already runs on the main thread, so runOnUiThread runs this at once.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mWebview.evaluateJavascript("SDK.quitWindow();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            });

        } 

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            audio.setVoice100 (audio.subVoice100());
            return true; // 音量已调过，系统不再调一次
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            audio.setVoice100 (audio.addVoice100());
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The WebView is paused first; the page is then told through platfromsdk.screenOff(), and
        // the game SDK is told last.
        mWebview.onPause();
        super.onPause();
        SDKDemoUtils.hideBottomUIMenu(activity);
        mWebview.evaluateJavascript("platfromsdk.screenOff();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
        SsGameApi.onPause(this);
    }

    @Override
    protected void onResume() {
        mWebview.onResume();
        // resumeTimers works on all WebViews in the process, not only this one.
        mWebview.resumeTimers();
        super.onResume();
        SDKDemoUtils.hideBottomUIMenu(activity);
        mWebview.evaluateJavascript("platfromsdk.screenOn();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
        SsGameApi.onResume(this);
    }

    @Override
    protected void onDestroy() {
        if (mWebview != null) {
            // The page is blanked and history cleared first. The view is then detached from its
            // parent, because a WebView should not be destroyed while attached.
            mWebview.loadDataWithBaseURL(null, "","text/html", "utf-8", null);
            mWebview.clearHistory();
            ((ViewGroup) mWebview.getParent()).removeView(mWebview);
            mWebview.destroy();
            mWebview = null;
        }
        super.onDestroy();
    }

    /**
     * True only when an active network exists, reports connected and is in state CONNECTED; false
     * when the connectivity service is absent.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if ((info != null) && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the system ping with 3 packets and a 100 s deadline. All output is read before waitFor,
     * so the process cannot stall on a full pipe. Exit status 0 gives true; a non-zero status,
     * IOException or interrupt gives false. result exists only for the log in finally, which also
     * runs on the true path.
     */
    public static final boolean ping() {
        String result = null;
        Process p = null;
        try {
            String ip = "www.baidu.com";// ping 的地址
            p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次
            // 读取ping的内容，可不加。
            InputStream is = p.getInputStream();//扑捉正常日志
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            while ((content = br.readLine()) != null) {
                stringBuffer.append(content);
            }
            System.out.println("------ping-----result content : "+stringBuffer.toString());
            // ping的状态
            int status = p.waitFor();
            if (status == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
        } finally {
            if (p != null) {
                // Also reached after return true, so the process is destroyed on every path that
                // started it.
                p.destroy(); // 同时关掉进程的输入输出流
            }
            System.out.println("------result-----result =  "+result);
        }
        return false;
    }
    private StatusCallback mStatusCallback;
    private LogoutCallback logoutCallback;
    /**
     * Empty until a successful login stores the user ID.
     */
    public String loginUID = "";
    /**
     * Set once the page has been told of the login, so later calls do nothing.
     */
    public boolean isCallback = false;
    public boolean isLoadGame = false;
    /**
     * Synchronized because the login callback and the bridge thread may both call it. Example:
     * login succeeds first and the call returns at the isLoadGame check; GameStart later sets
     * isLoadGame, and the next call passes every check, sets isCallback and sends
     * SDK.LoginFinish("uid"). Any call after that returns at isCallback.
     */
    public synchronized void loginCallBack() {
        Log.d("qygad", "loadgame"+isLoadGame+"   loginuid = "+loginUID+"   isCallback ==" + isCallback);
        if (!isLoadGame){
            return;
        }
        if (loginUID == ""){
            return;
        }
        if (isCallback){
            return;
        }
        isCallback = true;
        Log.d("qygad", "callback js login == " + loginUID);
        Log.d("qygad", "SDK.LoginFinish("+loginUID+");");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The user ID is wrapped in quotes so the page gets it as a string.
                mWebview.evaluateJavascript("SDK.LoginFinish(\""+loginUID+"\");", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });

    }
}
