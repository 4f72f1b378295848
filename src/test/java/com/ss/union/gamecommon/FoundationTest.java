/*
 * Exercises SDK foundation code under Robolectric: NetManager GET and POST against the SdkServer,
 * its errors for an HTTP failure and an unreachable port, WeakHandler delivery on the main looper
 * and on a HandlerThread, name lookups in ResourcesId and ResourceHelper, and how
 * BackHandlerHelper picks a fragment. Each network call reports to an Answer, which waits for the
 * reply, then checks that exactly one callback came and that it ran on a thread other than the
 * caller's. BackFragment instances share one static list of asked tags, so each check clears it
 * before pressing back.
 */
package com.ss.union.gamecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ss.union.gamecommon.netlib.HttpException;
import com.ss.union.gamecommon.netlib.NetManager;
import com.ss.union.gamecommon.netlib.NetParam;
import com.ss.union.gamecommon.netlib.RequestCallback;
import com.ss.union.gamecommon.util.BackHandlerHelper;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.sdk.ResourceHelper;
import com.ss.union.stub.SdkServer;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 3 on Android: netlib against the SDK server stand-in, WeakHandler, ResourcesId, BackHandlerHelper. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Kept so the POST test can look up the event its request recorded.
     */
    private static SdkServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Test
    public void netManagerAnswersOnceWithTheBodyOnSuccess() throws Exception {
        Answer get = new Answer();
        // The GET reply's data.play_time_record must be true; await fails if no callback comes
        // within 10 s.
        NetManager.getInstance().get(LoginUrls.CONFIG_URL + "?client_key=tt", get);
        assertTrue(new JSONObject(get.await().body).getJSONObject("data").getBoolean("play_time_record"));

        Answer post = new Answer();
        // A category with spaces, "&" and "=" checks that the POST body is encoded, so the server
        // reads the value back unchanged.
        NetManager.getInstance().postWithParams(LoginUrls.EVENT_URL, Arrays.asList(
                new NetParam("category", "游戏 & 广告=1"), new NetParam("tag", "foundation_post")), post);
        assertEquals("success", new JSONObject(post.await().body).getString("message"));
        Map<String, String> event = null;
        // The last event with this tag wins, since the list holds events from every test.
        for (Map<String, String> e : server.events) {
            if ("foundation_post".equals(e.get("tag"))) {
                event = e;
            }
        }
        assertEquals("游戏 & 广告=1", event.get("category"));
    }

    @Test
    public void netManagerAnswersOnceWithCodeAndLogIdOnAnHttpError() throws Exception {
        Answer get = new Answer();
        NetManager.getInstance().get(LoginUrls.HOST + "/game_sdk/no_such_path", get);
        HttpException e = get.await().error;
        // A 404 reply is reported with its status as the error code, plus a log id from the server
        // that starts with "stub".
        assertEquals(404, e.getError_code());
        assertTrue(e.getError_logID(), e.getError_logID().startsWith("stub"));

        Answer post = new Answer();
        NetManager.getInstance().postWithParams(LoginUrls.HOST + "/game_sdk/no_such_path",
                Collections.singletonList(new NetParam("a", "b")), post);
        assertEquals(404, post.await().error.getError_code());

        // A GET reply longer than its byte limit is refused.
        try {
            // 8 is the byte limit; the config reply is longer, so executeGet must throw with that
            // limit named in its message.
            NetworkUtils.executeGet(8, LoginUrls.CONFIG_URL);
            throw new AssertionError("no HttpException");
        } catch (HttpException expected) {
            assertTrue(expected.getMessage().contains("8 bytes"));
        }
    }

    @Test
    public void netManagerAnswersOnceWithATransportErrorForAnUnreachableHost() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Answer get = new Answer();
        NetManager.getInstance().get("http://127.0.0.1:" + port + "/game_sdk/config", get);
        HttpException e = get.await().error;
        // A transport failure is reported with code 0 and no log id.
        assertEquals(0, e.getError_code());
        assertNull(e.getError_logID());
    }

    @Test
    public void weakHandlerDeliversToHandleMsgOnItsLooper() throws Exception {
        final List<Message> got = new ArrayList<>();
        WeakHandler.IHandler target = new WeakHandler.IHandler() {
            @Override
            public void handleMsg(Message msg) {
                // Message.obtain(msg) makes a copy, because the looper recycles the delivered
                // message after dispatch.
                got.add(Message.obtain(msg));
            }
        };
        WeakHandler main = new WeakHandler(target);
        main.obtainMessage(10, "reply").sendToTarget();
        // sendToTarget only queues the message; handleMsg runs once the main looper is idled.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(10, got.get(0).what);
        assertEquals("reply", got.get(0).obj);

        HandlerThread thread = new HandlerThread("weak");
        thread.start();
        final CountDownLatch handled = new CountDownLatch(1);
        final Thread[] on = new Thread[1];
        // This constructor takes a looper, so handleMsg runs on the HandlerThread; on[0] records
        // which thread it was.
        new WeakHandler(thread.getLooper(), new WeakHandler.IHandler() {
            @Override
            public void handleMsg(Message msg) {
                on[0] = Thread.currentThread();
                handled.countDown();
            }
        }).sendEmptyMessage(11);
        // The latch also makes the write to on[0] visible to this thread once await returns true.
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertEquals(thread, on[0]);
        thread.quit();
    }

    @Test
    public void resourcesIdFindsIdsByTypeAndNameInTheAppPackage() {
        // init must run before any inst() lookup.
        ResourcesId.init(RuntimeEnvironment.getApplication());
        assertEquals(R.layout.loading, ResourcesId.inst().getId("layout", "loading"));
        assertEquals(R.id.textView2, ResourcesId.inst().getId("id", "textView2"));
        assertEquals(R.string.loading_tip, ResourcesId.inst().getId("string", "loading_tip"));
        assertEquals(R.string.app_name, ResourceHelper.getStringId("app_name"));
        // An unknown name yields 0 rather than an exception, for both helpers.
        assertEquals(0, ResourcesId.inst().getId("layout", "no_such_layout"));
        assertEquals(0, ResourceHelper.getStringId("no_such_string"));
    }

    @Test
    public void backHandlerHelperAsksTheVisibleBackHandlingFragmentsLastAddedFirst() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        BackFragment first = new BackFragment();
        BackFragment hidden = new BackFragment();
        hidden.consume = true;
        // Added in this order: a BackFragment that does not consume, a PlainFragment with no back
        // handling, and a consuming BackFragment hidden in the same commit.
        activity.getSupportFragmentManager().beginTransaction()
                .add(container.getId(), first, "first")
                .add(container.getId(), new PlainFragment(), "plain")
                .add(container.getId(), hidden, "hidden")
                .hide(hidden)
                .commitNow();

        BackFragment.asked.clear();
        // The hidden fragment is skipped and the plain one is never asked, so only "first" is
        // asked; it returns false, so the press is not handled.
        assertFalse(BackHandlerHelper.handleBackPress(activity));
        assertEquals(Collections.singletonList("first"), BackFragment.asked);

        // Once shown, the last added fragment is asked first and consumes the press, so "first" is
        // never reached.
        activity.getSupportFragmentManager().beginTransaction().show(hidden).commitNow();
        BackFragment.asked.clear();
        assertTrue(BackHandlerHelper.handleBackPress(activity));
        assertEquals(Collections.singletonList("hidden"), BackFragment.asked);
    }

    public static class BackFragment extends Fragment implements BackHandlerHelper.FragmentBackHandler {
        /**
         * Static, so every instance adds to it; tests clear it before each press.
         */
        static final List<String> asked = new ArrayList<>();
        /**
         * The value onBackPressed returns; false unless a test sets it.
         */
        boolean consume;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }

        @Override
        public boolean onBackPressed() {
            asked.add(getTag());
            return consume;
        }
    }

    public static class PlainFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(inflater.getContext());
        }
    }

    /** Records the callbacks of one request; await() checks that exactly one came, off the test thread. */
    private static final class Answer implements RequestCallback {
        /**
         * Released by the first callback; any later callback is still counted in calls.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private final AtomicInteger calls = new AtomicInteger();
        /**
         * The thread that created the Answer, which is the one that issues the request.
         */
        private final Thread caller = Thread.currentThread();
        /**
         * These fields are volatile because they are written on the callback thread and read by
         * the test thread after await.
         */
        private volatile Thread thread;
        volatile String body;
        volatile HttpException error;

        @Override
        public void onSuccess(String result) {
            body = result;
            answered();
        }

        @Override
        public void onError(HttpException e) {
            error = e;
            answered();
        }

        private void answered() {
            thread = Thread.currentThread();
            calls.incrementAndGet();
            done.countDown();
        }

        Answer await() throws InterruptedException {
            assertTrue("no callback within 10 s", done.await(10, TimeUnit.SECONDS));
            // After the first callback, the 200 ms pause gives a duplicate callback time to arrive
            // before the count is checked.
            Thread.sleep(200);
            assertEquals("callbacks", 1, calls.get());
            assertNotSame(caller, thread);
            // Either the body or the error must have been set by the callback.
            assertNotNull(body != null ? body : error);
            return this;
        }
    }
}
