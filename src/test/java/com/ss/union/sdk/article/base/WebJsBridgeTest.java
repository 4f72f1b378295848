package com.ss.union.sdk.article.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.ss.union.login.sdk.app.LoginApi;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.data.ImageItem;
import com.ss.union.sdk.article.base.jsbridge.ImageGalleryHost;
import com.ss.union.sdk.article.base.util.UrlUtils;
import com.ss.union.stub.SdkServer;
import com.xgm.jjqxtx.dy.R;
import com.xgm.jjqxtx.dy.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Issue 6: the page's bridge. Bridge URLs go through BrowserFragment's WebViewClient as the page
 * would navigate to them; answers are read from what the WebView is told to load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeTest {
    /**
     * The script the bridge loads to ask the page for its pending calls; seeing it as the last
     * loaded URL shows a dispatch_message was taken.
     */
    private static final String FETCH_QUEUE = "javascript:ToutiaoJSBridge._fetchQueue();void(0);";
    private static SdkServer server;
    private Application app;
    private GalleryBrowser browser;
    private WebView web;

    /** A browser screen that can show a gallery; it keeps what it was asked to show. */
    public static class GalleryBrowser extends BrowserActivity implements ImageGalleryHost {
        /**
         * One entry per showImageGallery call, with the matching start index at the same position
         * in indexes.
         */
        final List<List<ImageItem>> galleries = new ArrayList<>();
        final List<Integer> indexes = new ArrayList<>();

        @Override
        public void showImageGallery(List<ImageItem> images, int index) {
            galleries.add(images);
            indexes.add(index);
        }
    }

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void openBrowser() {
        app = RuntimeEnvironment.getApplication();
        // SpipeData is shared across tests, so each starts logged out; tests that need a user log
        // a guest in themselves.
        SpipeData.instance().invalidateSession();
        Intent intent = BrowserTest.browserIntent(BrowserTest.PAGE).setClass(app, GalleryBrowser.class)
                .putExtra("use_swipe", true);
        browser = Robolectric.buildActivity(GalleryBrowser.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        web = BrowserTest.webView(browser);
        // Reporting the page as started sets which page is current;
        // aPageOffTheSdkSiteGetsNoAppInfo replaces it with another host to show the difference.
        shadowOf(web).getWebViewClient().onPageStarted(web, BrowserTest.PAGE, null);
    }

    @Test
    public void dispatchMessageAsksThePageForItsQueueAndOtherLinksAreLeftAlone() {
        // Taking the link returns true and loads FETCH_QUEUE.
        assertTrue(navigate("bytedance://dispatch_message/"));
        assertEquals(FETCH_QUEUE, loaded());
        assertTrue("an unknown bridge host is dropped", navigate("bytedance://no_such_host/x"));
        // A plain https link returns false and loads nothing, so the last URL is still the fetch
        // script.
        assertFalse(navigate("https://other.example/p"));
        assertEquals(FETCH_QUEUE, loaded());
    }

    @Test
    public void aQueueIsAnsweredForAppInfoInstalledAppsOpenAndGalleryAndCloseEndsIt() throws Exception {
        BindResult user = TestSupport.loginGuest(app);
        // Idling lets work posted by the guest login run before the queue starts.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, JSONObject> answers = runQueue(
                call("appInfo", "1", null),
                call("isAppInstalled", "2", new JSONObject().put("pkg_name", app.getPackageName())),
                call("isAppInstalled", "3", new JSONObject().put("pkg_name", "com.example.absent")),
                call("isAppInstalled", "4", new JSONObject()),
                call("open", "5", new JSONObject().put("type", "webview")
                        .put("args", new JSONObject().put("url", "https://a.example/x").put("title", "活动"))),
                call("open", "6", new JSONObject().put("type", "https://a.example/x")),
                call("gallery", "7", new JSONObject().put("index", 1).put("image_list", new JSONArray()
                        .put(new JSONObject().put("url", "https://img.example/1.png"))
                        .put(new JSONObject())
                        .put(new JSONObject().put("url_list", new JSONArray().put("https://img.example/2.png"))))),
                call("gallery", "8", new JSONObject().put("index", 5)
                        .put("images", new JSONArray().put("https://img.example/3.png").put("not a url"))),
                call("close", "9", new JSONObject()));

        JSONObject info = answers.get("1");
        assertEquals(app.getString(R.string.app_name), info.getString("appName"));
        assertEquals(345, info.getInt("sdk_version"));
        assertEquals("tt", info.getString("clientkey"));
        assertEquals(user.userId, info.getLong("userid"));
        assertEquals(user.openId, info.getString("openID"));
        assertEquals(SpipeData.instance().getAccessToken(), info.getString("access_token"));
        assertEquals(14, info.getInt("user_type"));
        assertEquals("", info.getString("phone"));
        // The support list names exactly these five functions, in this order.
        assertEquals("[\"isAppInstalled\",\"appInfo\",\"open\",\"close\",\"gallery\"]", info.getJSONArray("supportList").toString());

        // installed is 1 for this app's own package, 0 for an absent one and -1 when pkg_name is
        // missing.
        assertEquals(1, answers.get("2").getInt("installed"));
        assertEquals(0, answers.get("3").getInt("installed"));
        assertEquals(-1, answers.get("4").getInt("installed"));

        // A webview open starts a new BrowserActivity; opening it shows that both the URL and the
        // title reach the new screen.
        assertEquals(1, answers.get("5").getInt("code"));
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        BrowserActivity page = BrowserTest.open(opened);
        assertEquals("活动", BrowserTest.text(page, R.id.title));
        assertEquals("https://a.example/x", shadowOf(BrowserTest.webView(page)).getLastLoadedUrl());
        // Call 6 gives a URL as its type instead of webview, and no second activity was started.
        assertNull("a type with a scheme opens nothing", shadowOf(browser).getNextStartedActivity());

        // Gallery 7 keeps two of its three items: the empty object is dropped, while a url_list
        // alone is enough. Gallery 8 keeps only its valid URL, and its index 5, beyond that one
        // image, is recorded as 0.
        assertEquals(1, answers.get("7").getInt("code"));
        assertEquals(Arrays.asList(1, 0), browser.indexes);
        assertEquals("https://img.example/1.png", browser.galleries.get(0).get(0).url);
        assertEquals(Arrays.asList("https://img.example/2.png"), browser.galleries.get(0).get(1).urlList);
        assertEquals(2, browser.galleries.get(0).size());
        assertEquals(1, browser.galleries.get(1).size());
        assertEquals("https://img.example/3.png", browser.galleries.get(1).get(0).url);

        // close finishes the browser and sends no callback, so the map has no entry for its id.
        assertFalse("close answers nothing", answers.containsKey("9"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aPageOffTheSdkSiteGetsNoAppInfo() throws Exception {
        TestSupport.loginGuest(app);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/p", null);
        // With the current page on another host, appInfo gets no answer at all.
        assertTrue(runQueue(call("appInfo", "1", new JSONObject())).isEmpty());
    }

    @Test
    public void aQueueRunsSwipeToastClipboardDownloadAndLogEventCalls() throws Exception {
        // A label unique to this run finds its event among everything server.events has collected.
        String label = "t6-" + System.nanoTime();
        Map<String, JSONObject> answers = runQueue(
                call("enableSwipe", "1", new JSONObject().put("enable", false)),
                call("toast", "2", new JSONObject().put("text", "你好")),
                call("copyToClipboard", "3", new JSONObject().put("content", "ABC-123")),
                call("download_app", "4", new JSONObject().put("app_name", "好游戏").put("download_url", "https://dl.example/game.apk")),
                call("log_event", "5", new JSONObject().put("label", label).put("event_type_value", "shown")));
        // None of these five calls sends a callback.
        assertTrue(answers.isEmpty());
        // enableSwipe false turns off the left fling that use_swipe gave this browser.
        assertEquals(0, BrowserTest.flings(browser, -1));
        assertTrue(ShadowToast.showedToast("你好"));
        assertTrue(ShadowToast.showedToast("已复制到剪贴板"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // download_app hands exactly one request to the DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The logged event arrives later, in category SDK_GAME with the label as its tag and
        // event_type_value as its label.
        TestSupport.waitUntil(() -> event("SDK_GAME", label) != null);
        assertEquals("shown", event("SDK_GAME", label).get("label"));

        // enableSwipe true brings the left fling back.
        runQueue(call("enableSwipe", "6", new JSONObject().put("enable", true)));
        assertEquals(1, BrowserTest.flings(browser, -1));
    }

    @Test
    public void bindAccountBindsTheNumberThroughUserBindHelperAndAnswersTheOutcome() throws Exception {
        TestSupport.loginGuest(app);
        String mobile = "13906000001";
        TestSupport.reply(h -> new LoginApi(app).sendSmsCode(h, mobile, null));
        String code = server.accounts.lastCode(mobile);
        // The wrong code is six digits that differ from the real one: 000000, or 111111 when the
        // real code is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";

        runQueue(call("bindAccount", "b1", new JSONObject().put("mobile", mobile).put("code", wrong)));
        // The bind answer comes later, so the wait looks for its callback id in the loaded script.
        TestSupport.waitUntil(() -> loaded().contains("\"b1\""));
        assertEquals(0, answer(loaded()).getJSONObject("__params").getInt("code"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("errorCode:3 "));
        // A refused code answers 0, shows an error toast and leaves the guest's uid type at 14.
        assertEquals(14, SpipeData.instance().getUidType());

        runQueue(call("bindAccount", "b2", new JSONObject().put("mobile", mobile).put("code", code)));
        TestSupport.waitUntil(() -> loaded().contains("\"b2\""));
        // The real code answers 1; the session takes the number and uid type 12, and the server's
        // account for the current token now holds the number.
        assertEquals(1, answer(loaded()).getJSONObject("__params").getInt("code"));
        assertEquals(mobile, SpipeData.instance().getMobile());
        assertEquals(12, SpipeData.instance().getUidType());
        assertEquals(mobile, server.accounts.byToken(SpipeData.instance().getAccessToken()).mobile);
    }

    @Test
    public void bridgeLinksLogAnEventDisableSwipeShowImagesAndCloseThePage() throws Exception {
        String tag = "t6-" + System.nanoTime();
        // The link form of log_event carries its fields as query parameters, which the server
        // event repeats as strings.
        assertTrue(navigate("bytedance://log_event?category=web&tag=" + tag + "&label=l&value=5&ext_value=6"));
        assertTrue(navigate("bytedance://disable_swipe"));
        JSONArray images = new JSONArray().put(new JSONObject().put("url", "https://img.example/a.png"))
                .put(new JSONObject().put("url", "https://img.example/b.gif"));
        // view_image_list takes the image JSON deflated and URL-safe Base64-encoded in data; index
        // 1 selects the second image.
        assertTrue(navigate("bytedance://view_image_list?index=1&data=" + deflated(images.toString())));

        TestSupport.waitUntil(() -> event("web", tag) != null);
        Map<String, String> event = event("web", tag);
        assertEquals("l", event.get("label"));
        assertEquals("5", event.get("value"));
        assertEquals("6", event.get("ext_value"));
        assertEquals(0, BrowserTest.flings(browser, -1));
        assertEquals(Arrays.asList(1), browser.indexes);
        assertEquals("https://img.example/b.gif", browser.galleries.get(0).get(1).url);

        assertFalse(browser.isFinishing());
        // close_current_page finishes the screen the page is in.
        assertTrue(navigate("bytedance://close_current_page"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void validUrlsAndImageItemsFromJson() throws Exception {
        // isValidUrl accepts http and https in any letter case and refuses null, empty,
        // scheme-less, other schemes and an http URL with no host.
        assertTrue(UrlUtils.isValidUrl("https://a.example/p?q=1") && UrlUtils.isValidUrl("HTTP://a.example"));
        for (String bad : new String[]{null, "", "a.example/p", "ftp://a.example/f", "javascript:alert(1)", "http:///p"}) {
            assertFalse(bad, UrlUtils.isValidUrl(bad));
        }

        // fromJson keeps url, and from url_list takes strings and objects with a url while
        // dropping the empty string.
        ImageItem full = ImageItem.fromJson(new JSONObject().put("url", "https://img.example/a.gif")
                .put("url_list", new JSONArray().put("https://m1.example/a.gif").put(new JSONObject().put("url", "https://m2.example/a.gif")).put("")), true);
        assertEquals("https://img.example/a.gif", full.url);
        assertEquals(Arrays.asList("https://m1.example/a.gif", "https://m2.example/a.gif"), full.urlList);
        assertTrue(full.isValid());

        // With no url the item is not valid.
        ImageItem empty = ImageItem.fromJson(new JSONObject(), false);
        assertNull(empty.url);
        assertFalse(empty.isValid());
    }

    // ---- helpers

    /** The page navigating to url; true when the app took the link instead of loading it. */
    private boolean navigate(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private String loaded() {
        // Only the last loaded URL is visible, so each bridge answer must be read before the next
        // load replaces it.
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * The message shape the bridge reads from the queue: type call, a callback id for the answer,
     * the function name and its params.
     */
    private static JSONObject call(String func, String callbackId, JSONObject params) throws Exception {
        return new JSONObject().put("__msg_type", "call").put("__callback_id", callbackId)
                .put("func", func).put("params", params);
    }

    /**
     * The page hands over its queue after a dispatch_message; its calls run one by one, and each
     * answer the page is sent is kept by callback id.
     */
    private Map<String, JSONObject> runQueue(JSONObject... calls) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Idling first runs pending tasks, so any later change in the loaded URL comes from these
        // calls only.
        looper.idle();
        navigate("bytedance://dispatch_message/");
        assertEquals(FETCH_QUEUE, loaded());
        // The calls travel as a JSON array, UTF-8 encoded and then Base64-encoded without line
        // breaks, after the SCENE_FETCHQUEUE tag.
        String queue = Base64.encodeToString(new JSONArray(Arrays.asList(calls)).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        navigate("bytedance://private/setresult/SCENE_FETCHQUEUE&" + queue);
        Map<String, JSONObject> answers = new HashMap<>();
        String last = loaded();
        // The URL is compared after every task, so an answer is caught before a later task
        // replaces it; two answers loaded by one task would show only the second. Example: two
        // answering calls change the URL twice and put both ids in the map.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (!last.equals(loaded())) {
                last = loaded();
                JSONObject msg = answer(last);
                // Every load after the queue must be a callback; close sends none, so it adds
                // nothing.
                assertEquals("callback", msg.getString("__msg_type"));
                answers.put(msg.getString("__callback_id"), msg.getJSONObject("__params"));
            }
        }
        return answers;
    }

    /** The message in a script sent to the page: the message's JSON, then the closing bracket. */
    private static JSONObject answer(String script) throws Exception {
        assertTrue(script, script.endsWith(")"));
        // Example: for a script ending in ({...}), the JSON runs from the first brace up to, but
        // not including, the last character.
        return new JSONObject(script.substring(script.indexOf('{'), script.length() - 1));
    }

    private static Map<String, String> event(String category, String tag) {
        // The list is copied before iterating because the server can add events while waitUntil
        // keeps polling.
        for (Map<String, String> event : new ArrayList<>(server.events)) {
            if (category.equals(event.get("category")) && tag.equals(event.get("tag"))) {
                return event;
            }
        }
        return null;
    }

    /**
     * A Deflater with no arguments writes the zlib format; the output is cut to the length deflate
     * reports and Base64-encoded URL-safe without padding or breaks, so it can sit in a query
     * parameter.
     */
    private static String deflated(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] out = new byte[4096];
        int length = deflater.deflate(out);
        deflater.end();
        return Base64.encodeToString(Arrays.copyOf(out, length), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
