package com.xgm.jjqxtx.dy;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.example.carson_ho.webview_demo.MainActivityWebkit;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.game.sdk.floating2view.FloatingViewManager;
import com.ss.union.login.sdk.BaseSdk;
import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.response.LoginResponse;
import com.ss.union.login.sdk.app.response.VisitorResponse;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.stub.SdkServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shared by the tests: the SDK server stand-in, waiting on background replies, what a screen
 * shows, and the SDK steps (fresh state, guest login, LoginApi replies) several tests take.
 */
public final class TestSupport {
    /** What MobileActivity asks for before it shows a flow. */
    public static final String[] LOGIN_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    /** The SDK server stand-in on this machine; ss.sdk.host points at it before LoginUrls is loaded. */
    public static SdkServer server() {
        return SdkServer.start();
    }

    /** Runs the main looper until the condition holds, for at most 10 s (background requests reply meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews (buttons included) under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Each Robolectric test has a new Application, but the GameSdk and SpipeData singletons keep
     * the first test's one (and the users stored there). Pointing GameSdk at this test's
     * Application and giving it a new SpipeData, as the app has at start, makes every test begin
     * with no stored user and no session; the floating button is hidden. Announcements of the
     * stand-in are cleared; its accounts stay, so each test uses numbers of its own.
     */
    public static void freshSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        field(SpipeData.class, "mInstance").set(null, null);
        SpipeData.init(app);
        field(BaseSdk.class, "context").set(GameSdk.getInstance(), app);
        FloatingViewManager.getInstance().hide();
        server().announcements.clear();
    }

    /**
     * A new guest on a device of its own, logged in as the guest login does it (create the
     * visitor, log in with its token) and kept in SpipeData as the login screens keep it.
     */
    public static BindResult loginGuest(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "guest-" + UUID.randomUUID());
        LoginApi api = new LoginApi(context);
        BindResult guest = ((VisitorResponse) reply(api::createVisitor)).userInfo;
        LoginResponse login = (LoginResponse) reply(h -> api.login(h, 0L, 14, guest.token, guest.openId, 10, 1));
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, login.userInfo), false);
        SpipeData.instance().saveHasLoginUser(context, login.userInfo.openId);
        assertTrue(SpipeData.instance().isLogin());
        return login.userInfo;
    }

    /** Sends one LoginApi request and returns the object of its successful reply. */
    public static Object reply(Consumer<Handler> request) {
        Message[] reply = new Message[1];
        request.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = Message.obtain(msg);
            }
        });
        waitUntil(() -> reply[0] != null);
        assertEquals("request succeeded", 10, reply[0].what);
        return reply[0].obj;
    }

    /** A declared field of the class, made accessible. */
    public static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The game screen's WebView. */
    public static WebView webView(MainActivityWebkit game) throws Exception {
        return (WebView) field(MainActivityWebkit.class, "mWebview").get(game);
    }

    /** Calls a method of the page's `android` object as the game's JavaScript would. */
    public static Object js(WebView web, String name, Object... args) throws Exception {
        Object android = shadowOf(web).getJavascriptInterface("android");
        for (Method m : android.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(android, args);
            }
        }
        throw new AssertionError("no JavaScript method " + name);
    }

    /** Waits until the activity has started another, and takes that request. */
    public static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The windows of the activity that hold the SDK's floating icon. */
    public static List<View> floatingButtons(Activity activity) {
        List<View> found = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view.findViewById(R.id.icon) != null) {
                found.add(view);
            }
        }
        return found;
    }

    /** Makes Douyin an installed app. */
    public static void installDouyin() {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = TTOpenApi.DOUYIN_PACKAGE;
        douyin.applicationInfo = new ApplicationInfo();
        douyin.applicationInfo.packageName = TTOpenApi.DOUYIN_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(douyin);
    }
}
