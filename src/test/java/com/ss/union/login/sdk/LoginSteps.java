package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.example.carson_ho.webview_demo.MainActivityWebkit;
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

import java.util.List;

/**
 * Steps shared by the login tests: the game screen (whose onCreate calls SsGameApi.tryLogin) and
 * the MobileActivity it starts, plus putting a stored user in place through the app's LoginApi.
 */
public final class LoginSteps {
    public final MainActivityWebkit game;
    public final Intent request;
    public final MobileActivity login;
    /** Clock time (uptime) at which the page shown now was created. */
    long pageCreatedAt;

    private LoginSteps(MainActivityWebkit game, Intent request, MobileActivity login) {
        this.game = game;
        this.request = request;
        this.login = login;
    }

    /** Builds the game screen, follows it to the login screen it starts and waits for its first page. */
    public static LoginSteps open() {
        MainActivityWebkit game = Robolectric.buildActivity(MainActivityWebkit.class).setup().get();
        Intent request = TestSupport.nextStarted(game);
        assertEquals(MobileActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(game.getApplication()).grantPermissions(TestSupport.LOGIN_PERMISSIONS);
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
    public Fragment shown() {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the shown page is of the given class. */
    public void waitFor(Class<? extends Fragment> page) {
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

    /**
     * Logs the number in at the stand-in through the app's LoginApi (code request, then code);
     * with store, the user becomes SpipeData's stored current user, as a login screen leaves it.
     */
    static LoginResponse phoneLogin(String mobile, boolean store) {
        LoginApi api = new LoginApi(RuntimeEnvironment.getApplication());
        TestSupport.reply(h -> api.sendSmsCode(h, mobile, null));
        LoginResponse response = (LoginResponse) TestSupport.reply(h -> api.mobileLogin(h, mobile, server().accounts.lastCode(mobile)));
        if (store) {
            SpipeData.instance().onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, response.userInfo), false);
        }
        return response;
    }

    static SdkServer server() {
        return TestSupport.server();
    }
}
