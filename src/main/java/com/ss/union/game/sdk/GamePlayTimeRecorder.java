/*
 * Runs a background looper thread that records play time every 15 seconds and stops itself after
 * an hour spent in the background. start2 builds the single recorder, which registers activity
 * lifecycle callbacks, and starts the thread. run() creates the static handler on the thread's own
 * looper and posts the first check. Message 0 (the app came to the foreground) resets the hour
 * timer. Message 1 records foreground or background time and reposts itself. Both schedule methods
 * clear any pending check first, so at most one check waits in the queue.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.WeakHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GamePlayTimeRecorder extends Thread implements WeakHandler.IHandler {
    /**
     * The handler is set only inside run(), so the schedule methods do nothing until the thread
     * has prepared its looper.
     */
    private static WeakHandler handler;
    private static GamePlayTimeRecorder instance;
    private Context appContext;
    private ActivityManager activityManager;
    /**
     * This is the wall-clock time of the first background check since the last start check. A
     * value of 0 means unset, and message 0 puts it back to 0.
     */
    private long hourStartMillis;

    /**
     * The count holds activities between onStart and onStop. It is volatile because the lifecycle
     * callbacks run on the main thread while the checks read it on this thread.
     */
    private volatile int activeActivityCount = 0;
    private AtomicBoolean quitRequested = new AtomicBoolean(false);

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A move from 0 to 1 means the app came back to the foreground, so a start check is
            // posted at once.
            if (activeActivityCount == 0) {
                scheduleStartCheck(0);
            }
            activeActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When the last started activity stops, check right away instead of waiting for the
            // next 15-second tick. The count drops first, so that check sees the background.
            activeActivityCount--;
            if (activeActivityCount == 0) {
                scheduleForegroundCheck(0);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    /**
     * The application context is stored so no activity is held. Callbacks are registered only on
     * API 14 and up, and only when that context is an Application.
     */
    private GamePlayTimeRecorder(Context context) {
        this.appContext = context.getApplicationContext();
        activityManager = (ActivityManager) appContext.getSystemService (Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 14) {
            Context app = context.getApplicationContext();
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }
    /**
     * Both message kinds are cleared before posting. Message 0 restarts the cycle and replaces any
     * pending foreground check.
     */
    private void scheduleStartCheck(long delay) {
        if (handler == null) {
            return;
        }
        if (quitRequested.get()) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(1);
        Message msg = handler.obtainMessage();
        msg.what = 0;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Do not call this again while the same recorder is alive, because Thread.start on a started
     * thread throws IllegalThreadStateException. quit2 clears instance, so a later call builds a
     * new thread.
     */
    public static void start2(Context context) {
        getInstance(context).start();
    }

    private static GamePlayTimeRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (GamePlayTimeRecorder.class){
                if (instance == null) {
                    instance = new GamePlayTimeRecorder(context);
                }
            }
        }
        return instance;
    }

    private void setCrashHandler() {
        // Any uncaught exception on this thread quits the recorder before it is logged.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                quit2();
                Logger.d("GamePlayTimeRecorder", ex.getMessage(), ex);
            }
        });
    }

    private void scheduleForegroundCheck(long delay) {
        if (handler == null) {
            return;
        }
        if (quitRequested.get()) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(1);
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * The first background check stamps the start time. Later checks quit once 3,600,000 ms have
     * passed. For example, the start is stamped at t=0, and checks every 15 s reach 3,600,000 on
     * the 240th tick after it, which calls quit2.
     */
    private void checkPlayTime() {
        long now = System.currentTimeMillis();
        if (hourStartMillis == 0) {
            hourStartMillis = now;
        } else {
            long playTime = now - hourStartMillis;
            if (playTime >= 60 * 60 * 1000) {
                quit2();
            }
        }
    }

    private boolean isAppForeground() {
        try {
            // Above API 14 the lifecycle count decides. At 14 and below, the package of the top
            // running task is compared with this app's package. Any exception, such as an empty
            // task list, falls through to false, which counts as background.
            if (Build.VERSION.SDK_INT > 14) {
                return activeActivityCount > 0;
            }
            // Older platforms: compare the package of the top running task
            List<ActivityManager.RunningTaskInfo> runningTasks;
            runningTasks = activityManager.getRunningTasks(1);

            final ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
            String name = runningTaskInfo.topActivity.getPackageName();
            if (name == null || !name.equals(appContext.getPackageName())) {
                return false;
            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * This does nothing if run() has not yet created the handler. The cast to Application throws
     * if the stored context is not one, and the catch handles that.
     */
    public void quit2() {
        if (handler != null) {
            try {
                // The flag stops the schedule methods from posting again. Quitting the looper lets
                // run() return. Clearing instance allows a later start2() to build a new recorder,
                // which registers its own lifecycle callbacks.
                quitRequested.compareAndSet(false, true);
                handler.getLooper().quit();
                instance = null;
                ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }
        // If an exception is thrown before a reschedule, the catch swallows it and no further
        // check is posted until the next start check.
        try {
            switch (msg.what) {
                // In the foreground this records false. In the background it records true and
                // advances the hour timer. Either way the next check comes 15 s later, so the loop
                // runs until quit.
                case 1:
                    if (isAppForeground()) {
                        PlayTimeReporter.getInstance().record(false);
                    } else {
                        Log.d("jdoe", "time:"+msg.obj);
                        PlayTimeReporter.getInstance().record(true);
                        checkPlayTime();
                    }
                    scheduleForegroundCheck(15 * 1000L);
                    break;
                case 0:
                    // Zeroing the timer means the next background period starts a fresh hour.
                    hourStartMillis = 0L;
                    PlayTimeReporter.getInstance().record(false);
                    scheduleForegroundCheck(15 * 1000L);
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void run() {
        setCrashHandler();//设置线程异常错误捕获器
        Looper.prepare();//初始化Looper
        // The handler is bound to this thread's looper, so handleMsg and all reporting run here
        // and not on the main thread.
        handler = new WeakHandler(Looper.myLooper(), this);
        PlayTimeReporter.getInstance().init(appContext);
        //开始定时任务 -- 游玩时长记录
        scheduleStartCheck(0);
        // This call blocks until quit2 quits the looper, and then run() returns and the thread
        // ends.
        Looper.loop();//开始loop
    }
}
