/*
 * Shows a one-frame splash image, then opens the game screen and closes itself. onCreate sets up
 * the image and, unless a duplicate launch closes it early, calls postDelay once. Each posted step
 * advances ind until it passes the last frame. At that point it picks the activity class by API
 * level.
 */
package com.example.carson_ho.webview_demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.xgm.jjqxtx.dy.R;

public class FirstActivity extends Activity {

    /**
     * Static reference to the most recent instance; it is used in the Runnable after finish() to
     * hide the system bars.
     */
    public static Activity activity;

    int ind;
    int[] logos;
    /**
     * Per-frame display times in milliseconds, read by index ind, so it needs at least as many
     * entries as logos.
     */
    long[] delays;
    ImageView iv;
    Handler handler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=this;
        logos = new int[]{R.drawable.jiankang};
        delays = new long[]{1000};
        iv = new ImageView(this);
        iv.setBackgroundResource(logos[ind]);
        setContentView(iv);


        SDKDemoUtils.hideBottomUIMenu(this);

        if(!isTaskRoot()){//如果当前Activity在栈中位置不是在task的根部
            Intent intent=getIntent();
            String action=intent.getAction();//取得当前启动该Activity的Intent的action
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)&&Intent.ACTION_MAIN.equals(action)){
                //如果Intent是一个启动器启动的MAIN/LAUNCHER启动的，那么当前的Activity就重复了，需要关闭。
                finish();//finish当前Actvitiy就行
                return;
            }
        }
        postDelay();

    }

    /**
     * The delay is read as delays[ind] when the step is posted, before the Runnable increments
     * ind. With one logo, ind 0 posts a 1000 ms wait, then becomes 1 >= 1, so the next activity
     * starts.
     */
    public void postDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ind += 1;
                if (ind >= logos.length) {
                    Intent i = null;
                    // API 23 and above open MainActivityWebkit; older devices open MainActivity.
                    if (Build.VERSION.SDK_INT >= 23) {
                        i =new Intent(FirstActivity.this, MainActivityWebkit.class);
                    } else {
                        Log.d("X5", "use x5 kit");
                        i =new Intent(FirstActivity.this,MainActivity.class );
                    }
                    FirstActivity.this.startActivity(i);
                    FirstActivity.this.finish();
                    SDKDemoUtils.hideBottomUIMenu(activity);
                } else {
                    iv.setBackgroundResource(logos[ind]);
                    postDelay();
                }
            }
        }, delays[ind]);
    }

    @Override
    protected void onDestroy() {
        // 闪屏被关掉（比如按了返回键）后不再打开游戏界面
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
