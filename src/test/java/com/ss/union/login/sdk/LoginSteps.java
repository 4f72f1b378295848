package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.floating2view.FloatingViewManager;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.stub.SdkServer;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the login tests: the game screen (whose onCreate calls SsGameApi.tryLogin) and
 * the MobileActivity it starts, plus putting a stored user in place through the app's LoginApi.
 */
final class LoginSteps {
    final MainActivityWebkit game;
    final Intent request;
    final MobileActivity login;
    /** Clock time (uptime) at which the page shown now was created. */
    long pageCreatedAt;

    private LoginSteps(MainActivityWebkit game, Intent request, MobileActivity login) {
        this.game = game;
        this.request = request;
        this.login = login;
    }

    /**
     * Each Robolectric test has a new Application, but the GameSdk and SpipeData singletons keep
     * the first test's one (and the users stored there). Pointing GameSdk at this test's
     * Application and giving it a new SpipeData, as the app has at start, makes every test begin
     * with no stored user and no session. Announcements of the stand-in are cleared; its
     * accounts stay, so each test uses numbers of its own.
     */
    static void freshSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        field(SpipeData.class, "mInstance").set(null, null);
        SpipeData.init(app);
        field(BaseSdk.class, "context").set(GameSdk.getInstance(), app);
        FloatingViewManager.getInstance().hide();
        TestSupport.server().announcements.clear();
    }

    /** Builds the game screen, follows it to the login screen it starts and waits for its first page. */
    static LoginSteps open() {
        MainActivityWebkit game = Robolectric.buildActivity(MainActivityWebkit.class).setup().get();
        TestSupport.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals(MobileActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MobileActivity> controller = Robolectric.buildActivity(MobileActivity.class, request);
        LoginSteps steps = new LoginSteps(game, request, controller.get());
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                steps.pageCreatedAt = SystemClock.uptimeMillis();
            }
        }, false);
        controller.setup();
        TestSupport.waitUntil(() -> steps.shown() != null && steps.shown().getView() != null);
        return steps;
    }

    /** The page MobileActivity shows now. */
    Fragment shown() {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the shown page is of the given class. */
    void waitFor(Class<? extends Fragment> page) {
        TestSupport.waitUntil(() -> page.isInstance(shown()) && shown().getView() != null);
    }

    <T extends View> T view(int id) {
        return login.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> texts() {
        return TestSupport.visibleTexts(login.getWindow().getDecorView());
    }

    /** Hands MobileActivity's result to the game screen, as Android does when it finishes. */
    void deliverResult() {
        shadowOf(game).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView webView() throws Exception {
        return (WebView) field(MainActivityWebkit.class, "mWebview").get(game);
    }

    /**
     * Logs the number in at the stand-in through the app's LoginApi (code request, then code);
     * with store, the user becomes SpipeData's stored current user, as a login screen leaves it.
     */
    static LoginResponse phoneLogin(String mobile, boolean store) {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.obj);
            }
        };
        LoginApi api = new LoginApi(app);
        api.sendSmsCode(handler, mobile, null);
        TestSupport.waitUntil(() -> replies.size() == 1);
        api.mobileLogin(handler, mobile, TestSupport.server().accounts.lastCode(mobile));
        TestSupport.waitUntil(() -> replies.size() == 2);
        LoginResponse response = (LoginResponse) replies.get(1);
        if (store) {
            SpipeData.instance().onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, response.userInfo), false);
        }
        return response;
    }

    static SdkServer server() {
        return TestSupport.server();
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
