/*
 * Drives the app from a launcher intent through three screens under Robolectric: FirstActivity,
 * then the MainActivityWebkit it has started after one second of main-looper time, then the
 * MobileActivity login screen the game starts. Each screen is built from the intent its
 * predecessor recorded as started. The visible texts of each screen are printed after the main
 * looper is idled.
 */
package com.example.carson_ho.webview_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ss.union.login.sdk.activity.MobileActivity;
import com.xgm.jjqxtx.dy.TestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command (README): launches the app from its LAUNCHER activity on Robolectric with the
 * SDK server stand-in running, follows it from the splash to the game screen and the login screen,
 * and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before the test; the returned SdkServer is not kept, since nothing here reads
        // it.
        TestSupport.server();
    }

    @Test
    public void startsFromTheLauncherToTheGameAndLogin() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(FirstActivity.class, launcher).setup().get();
        print(splash);

        // Advancing the main looper clock by one second runs tasks posted with up to that delay,
        // and the splash must have started the next screen by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opens the game screen", next);
        Activity game = Robolectric.buildActivity(MainActivityWebkit.class, next).setup().get();
        print(game);

        // The login start is polled because it may be recorded off the main looper; peek leaves it
        // queued for the get on the next line.
        TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent login = shadowOf(game).getNextStartedActivity();
        // The permissions are granted before the login screen is built, so its setup already sees
        // them as held.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(MobileActivity.class.getName(), login.getComponent().getClassName());
        Activity loginScreen = Robolectric.buildActivity(MobileActivity.class, login).setup().get();
        // The print waits until the login screen shows some text, since its content can fill in
        // after setup returns.
        TestSupport.waitUntil(() -> !TestSupport.visibleTexts(loginScreen.getWindow().getDecorView()).isEmpty());
        print(loginScreen);
    }

    private static void print(Activity activity) {
        // Idling first runs pending main-looper posts, so the printed texts include what they
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": "
                + TestSupport.visibleTexts(activity.getWindow().getDecorView()));
    }
}
