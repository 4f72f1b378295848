/*
 * Runs an HTML5 game from bundled assets in a WebView and links it to native login, payment, ads,
 * analytics and volume control. onCreate builds the WebView, lays a loading overlay over it,
 * starts login and registers a JavaScript object named "android". The page calls into that object,
 * and Java answers by evaluating page functions such as SDK.AdSuccess, SDK.PaySuccess and
 * SDK.LoginFinish. Login success and the page's GameStart may come in either order, so
 * loginCallBack waits for both before it notifies the page, and does so once. Lifecycle callbacks
 * pause and resume the WebView and tell the page the screen went off or on.
 */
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carson_ho.webview_demo.ttad.TTAdUtil;
import com.example.carson_ho.webview_demo.ttad.listener.BannerAdListener;
import com.example.carson_ho.webview_demo.ttad.listener.RewardVideoListener;
import com.lemuellabs.h5box.H5Box;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TalkingDataGA;
import com.xgm.jjqxtx.dy.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {

    /**
     * Created in onCreate and set to null in onDestroy.
     */
    WebView mWebview;
    /**
     * Loading overlay inflated in onCreate and taken off the screen when the page calls GameStart.
     */
    ViewGroup vg;

    TextView tishi;
    public Activity activity;
    // 登录回调接口
    private  StatusCallback mStatusCallback;

    // 退出登录回调接口
    private  LogoutCallback logoutCallback;

    WebSettings mWebSettings;
    /**
     * Receives the message sent 30 s after onCreate and replaces the loading hint with a network
     * warning.
     */
    Handler handlertishi=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            tishi.setText("网络不给力，请检查网络后重试");
        }
    };
    /**
     * Created with the activity on the main thread, so its handleMessage runs there even when the
     * message is sent from the JavaScript bridge.
     */
    public Handler handlerjj=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TTAdUtil.getInstance().showRewardVideoAd(activity, "YOUR_REWARD_VIDEO_CODE_ID", 1, new RewardVideoListener() {
                // Set only by onReward for this one ad; onClose checks it, so the page is told of
                // success only when the reward fired before the ad closed.
                boolean rewarded;
                @Override
                public void onReward() {
                    Log.e("ttad","onReward");
                    rewarded=true;
                }
                @Override
                public void onError(String msg) {
                    Log.e("ttad","onError:"+msg);
                    Toast.makeText(MainActivity.this,"暂无广告",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onClose() {
                    Toast.makeText(MainActivity.this,"关闭",Toast.LENGTH_SHORT).show();
                    if(!rewarded)return;// 没看完就关掉的视频不发奖励
                    mWebview.evaluateJavascript("SDK.AdSuccess();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            });
        }
    };
    public Handler handlerinit=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };
    /**
     * Order matters here: analytics and the WebView come first, then the overlay, settings, page
     * load, ads and login, and the bridge object last.
     */
    protected void onCreate(Bundle savedInstanceState) {// oncreate函数 程序入口（好比C语言中的main函数）

        super.onCreate(savedInstanceState);
        activity=MainActivity.this;
        TalkingDataGA.init(activity, "YOUR_TALKINGDATA_APP_ID", "狙击前线突袭_douyin");
        // The account is keyed by the device id and marked anonymous, so no login data is needed
        // for analytics.
        TDGAAccount account = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(activity));
        account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
        account.setGameServer("1.01");

        SDKDemoUtils.hideBottomUIMenu(activity);
        mWebview = new  WebView(this);
        setContentView(mWebview);                                //显示WebView组件
        // On a new activity vg is always null, so the overlay is built each time onCreate runs.
        if(vg==null){
            vg = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.loading, null);
            ImageView imageView =(ImageView) vg.findViewById(R.id.imageView3);
            tishi=(TextView)vg.findViewById(R.id.textView2);
            // 10000 * 3 = 30000 ms before the network warning shows.
            handlertishi.sendEmptyMessageDelayed(1,10000*3);
            // X scales from 0 to 1 while Y stays at 1, pivoting on the left edge and the vertical
            // centre. The image therefore grows left to right every 1000 ms, forever, like a
            // progress bar.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f,1.0f,1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setRepeatCount(Animation.INFINITE);
            scaleAnimation.setDuration(1000);
            imageView.startAnimation(scaleAnimation);
            //实例化布局参数类 此处必须用FrameLayout.LayoutParams  否则报错
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );//此处两个参数分别是宽和高
            // addContentView stacks the overlay on top of the WebView set by setContentView, so it
            // hides the page until GameStart removes it.
            addContentView(vg,layoutParams);
        }

        mWebview.getSettings().setJavaScriptEnabled(true);   //载入js
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setAppCacheEnabled(true);
        mWebview.setFocusableInTouchMode(true);
        mWebview.setFocusable(true);

        // WebView加载web资源  设置缓存的路径
        String appCachePath =getApplication().getCacheDir().getAbsolutePath();
        String path = getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();

        mWebview.getSettings().setAppCachePath(appCachePath);
        mWebview.getSettings().setDatabaseEnabled(true);

        // ping 最长要等 100 秒，放到后台线程，不卡住界面
        final WebSettings settings = mWebview.getSettings();
        // The result arrives after loadUrl below has been called, so the chosen cache mode applies
        // to requests made after ping returns. Reachable host means normal caching; otherwise
        // cached data is used whenever it exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ping()) {
                    settings.setCacheMode(settings.LOAD_DEFAULT);

                } else {
                    tanchuan();
                    settings.setCacheMode(settings.LOAD_CACHE_ELSE_NETWORK);
                }
            }
        }).start();

        // 如果设置为：mWebview.getSettings().LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。

        mWebview.getSettings().setAllowFileAccess(true);             //设置可以访问文件

        mWebSettings =mWebview.getSettings();
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The game's entry page is loaded from the APK assets. File access and universal file-URL
        // access set above let it read other bundled files.
        mWebview.loadUrl("file:///android_asset/web/index.html");
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        TTAdUtil.getInstance().onActivity(activity);
        // Login results arrive here. On success the uid is stored and loginCallBack is tried,
        // which does nothing until the page has also called GameStart.
        mStatusCallback = new StatusCallback() {
            @Override
            public void onSuccess(String accessToken, long expiresIn, String uid, int userType) {
                Log.e("SS", "accessToken = " + accessToken + " uid = " + uid  + " user_type =" + userType);
                // Concatenation turns a null uid into the text "null", which loginCallBack treats
                // as a set uid.
                loginUID=""+uid;
                loginCallBack();
            }
            @Override
            public void onException(Exception e) {
                Toast.makeText(MainActivity.this, "登陆发生异常:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.d("qygad", "登陆失败" + e);
            }
        };

        SsGameApi.tryLogin(this, 2, mStatusCallback);

        // Methods marked @JavascriptInterface are callable from page script as android.<method>.
        // Work that touches views or the activity is handed to the UI thread through runOnUiThread
        // or handlerjj.
        mWebview.addJavascriptInterface(new Object() {
            // payname and paycount are parallel tables indexed by the pay id. Valid ids are 0 to
            // 8, and any other id throws ArrayIndexOutOfBoundsException inside pay's Runnable. For
            // example, pay(3) charges paycount[3] = 3000 for item payname[3].
            public String[] payname={"","10000金币","60600金币","306000金币","701000金币","1330000金币","3450000金币","特惠礼包","周卡"};
            public int[] paycount={0,100,600,3000,6800,12800,32800,100,1000};
            //JS调用java的方法
            @JavascriptInterface
            public void exitGame() {
                System.out.println("JS调Java退出");
            }
            @JavascriptInterface
            public void videoAD(int id){
                System.out.println("JS调Java视频广告"+id);
                // The id is only logged; every video request shows the same ad unit after a 300 ms
                // delay.
                handlerjj.sendEmptyMessageDelayed(1,300);
            }
            @JavascriptInterface
            public void showAD(int id){
                System.out.println("JS调Java插屏广告"+id);
            }
            @JavascriptInterface
            public void quitgame(){
                // System.exit ends the process at once, so lifecycle callbacks that finish() would
                // trigger are not guaranteed to run.
                activity.finish();
                System.exit(0);
            }

            @JavascriptInterface
            public void closebanner(){
                Log.d("qygad","关闭");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TTAdUtil.getInstance().closebanner();
                        SDKDemoUtils.hideBottomUIMenu(activity);
                    }
                });

            }

            @JavascriptInterface
            public void showBanner(int id) {
                System.out.println("JS调Java的Banner广告"+id);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown on the UI thread because the ad view is attached to the activity.
                        // The listener only logs errors and closes.
                        TTAdUtil.getInstance().showNativeBanner(activity, "YOUR_BANNER_CODE_ID", 1, new BannerAdListener() {
                            @Override
                            public void onShow() {
                            }

                            @Override
                            public void onError(int code, String msg) {
                                Log.e("ttad", "msg:" + msg + "code" + code);
                            }

                            @Override
                            public void onClose(String msg) {
                                Log.e("ttad", "onClose:" + msg);
                            }
                        });
                        SDKDemoUtils.hideBottomUIMenu(activity);
                    }
                });

            }

            @JavascriptInterface
            public boolean showGGBtn(int id) {    //注意，函数的返回值类型不是随便定义的
                System.out.println("JS调Java按钮判断了");
                return true;
            }
            @JavascriptInterface
            public void tongji(String id){
                System.out.println("JS调Java的统计=====>"+id);
                // The page's string is passed through unchanged as the analytics event name.
                TalkingDataGA.onEvent(id);
            }
            @JavascriptInterface
            public void onBegin(String id){
                Log.d("qygad","onBegin"+id);
                // onBegin, onCompleted and onFailed forward the page's mission id, so a mission's
                // begin and end must use the same id string.
                TDGAMission.onBegin(id);
            }
            @JavascriptInterface
            public void onCompleted(String id){
                Log.d("qygad","onCompleted"+id);

                TDGAMission.onCompleted(id);
            }
            @JavascriptInterface
            public void onFailed(String id,String cause){
                Log.d("qygad","onFailed"+id+"cause"+cause);

                TDGAMission.onFailed(id,cause);
            }
            @JavascriptInterface
            public void GameStart(){
                Log.d("qygad","进入游戏");
                Log.d("qygad","uid =="+loginUID);

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(vg!=null) {
                            ViewGroup p = (ViewGroup) vg.getParent();
                            Log.i("qygad","p:"+p);
                            // A null parent means the overlay was already removed by an earlier
                            // call, so a second GameStart only hides it again.
                            if (p != null) {

                                p.removeView(vg);
                            }
                            vg.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                isLoadGame=true;
                loginCallBack();
            }

            //JS调用java的方法
            @JavascriptInterface
            public void pay(int id) {
                System.out.println("JS调Java支付"+id);
                Log.d("qygad","支付id"+id);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copy of the id so the payment callback can put it into SDK.PaySuccess.
                        final int _id = id;
                        // The order id is the current millisecond clock followed by the item name.
                        // The log line below reads the clock again, so its printed id can differ
                        // by a few milliseconds.
                        PayRequestData payData = new PayRequestData(System.currentTimeMillis()+payname[id], payname[id], paycount[id]);
                        Log.d("qygad","订单"+System.currentTimeMillis()+payname[id]+"name" +payname[id]+"jine"+paycount[id]);
                        Log.d("qygad","payData"+payData);
                        // 这里 调用 try 安全 支付方法
                        SsGameApi.tryPay(MainActivity.this, payData, new SSPayCallback() {
                            @Override
                            public void onPayResult(int sscode, String result) {
                                // Code 0 tells the page which id was paid; -1 and -2 only change
                                // the toast text. Any other code keeps the result string the SDK
                                // passed in.
                                if(sscode==0){
                                    result="支付成功";
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebview.evaluateJavascript("SDK.PaySuccess("+_id+");", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {

                                                }
                                            });
                                        }
                                    });
                                }else if(sscode == -1){
                                    result="取消支付";
                                }else if(sscode == -2){
                                    result="支付发生错误";
                                }

                                Toast.makeText(MainActivity.this, "sscode = " + sscode + " " + result, Toast.LENGTH_SHORT).show();
                                Log.i("qygad", "onPayResult : sscode = " + sscode + " result = " + result);

                            }
                        });
                        SDKDemoUtils.hideBottomUIMenu(activity);
                    }
                });



            }
        },"android");

        // Logs the title and load progress only; neither changes loading.
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                System.out.println("标题在这里");
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {                      // 载入进度改变而触发
                if (newProgress < 100) {
                    System.out.println("加载进度"+newProgress+"%");
                } else if (newProgress == 100) {
                    System.out.println("加载进度"+newProgress+"%");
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
        new H5Box(activity,mWebview);
        // Created at the end of onCreate; onKeyDown uses it for the volume keys.
        audio = new AudioMngHelper(this);
    }

    private void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });



    }

    AudioMngHelper audio = null;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new orientation to the game SDK so its own views can re-layout.
        SsGameApi.onConfigChange(this, newConfig.orientation);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("-------------onKeyDown--------keyCode"+keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // onKeyDown already runs on the UI thread, so runOnUiThread executes this at once. The
            // page then decides whether to show its quit dialog.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebview.evaluateJavascript("SDK.quitWindow();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            });
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audio.setVoice100(audio.subVoice100());
            return true;// 音量已调过，系统不再调一次
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audio.setVoice100(audio.addVoice100());
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        // The WebView and its timers are paused before super.onPause. The page is then told the
        // screen is off, and the SDK is paused last.
        mWebview.onPause();
        mWebview.pauseTimers();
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
        // Mirrors onPause in reverse: the WebView and timers resume first, then the page and the
        // SDK are notified.
        mWebview.onResume();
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
    public void tanchuan(){
    }
    @Override
    protected void onDestroy() {
        // The page is replaced with empty content and history is cleared before the view leaves
        // its parent and is destroyed. Setting the field to null stops later use of the destroyed
        // view.
        if(mWebview != null) {
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();

            ((ViewGroup) mWebview.getParent()).removeView(mWebview);
            mWebview.destroy();
            mWebview = null;
        }
        super.onDestroy();
    }
    /**
     * Returns true only when a connectivity service exists, an active network is reported, and
     * that network is both connected and in the CONNECTED state.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Blocks for up to the ping deadline, so it must run off the UI thread, as onCreate does. It
     * returns true only when the ping process exits with status 0. A non-zero exit, an IOException
     * or an interruption returns false.
     */
    public static final boolean ping() {
        String result = null;
        Process p = null;
        try {
            String ip="www.baidu.com";
            p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping3次
// 读取ping的内容，可以不加
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            // All output is drained before waitFor so the child process cannot stall on a full
            // output pipe.
            while ((content = in.readLine()) != null) {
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
            result="InterruptedException";
        } finally {
            // The process is destroyed on every path, including after an exception.
            if (p != null) {
                p.destroy();// 同时关掉进程的输入输出流
            }
            System.out.println("------result-----result =  "+result);
        }
        return false;
    }



    /**
     * These flags are shared between the login callback and the bridge's GameStart, both of which
     * go through loginCallBack.
     */
    public boolean isLoadGame=false;
    public boolean isCallback=false;
    public String loginUID="";
    /**
     * synchronized because login success and GameStart can call this from different threads. It
     * returns early until the game has loaded and a uid is set, and isCallback makes it fire only
     * once. For example, if login succeeds first, the call returns at the isLoadGame check; when
     * GameStart later sets isLoadGame, the second call notifies the page.
     */
    public synchronized void loginCallBack(){
        Log.d("qygad",loginUID);
        Log.d("qygad","loadgame"+isLoadGame+"   loginuid = "+loginUID+"   isCallback =="+isCallback);
        if(!isLoadGame)return;
        if(loginUID=="")return;
        if(isCallback)return;
        isCallback=true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The uid is placed inside double quotes in the script, so the page receives it as
                // a string argument.
                mWebview.evaluateJavascript("SDK.LoginFinish(\""+loginUID+"\");", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });

    }
}
