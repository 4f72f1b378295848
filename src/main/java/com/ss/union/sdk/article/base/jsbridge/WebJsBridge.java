/*
 * Bridges a WebView page and native code. Page messages arrive as bridge-scheme URLs through
 * reportLocalEvent or handleSchemeUrl, are posted to a handler on the main looper and are
 * dispatched in handleMsg. Simple hosts such as event logging, downloads, swipe control, image
 * lists and page closing are handled directly from the URI. The dispatch_message and private hosts
 * drive a queue exchange in which the page's queued calls come back base64-encoded, are parsed
 * into JsMessage objects and are posted again to processJsMessage and handleJsCall, whose results
 * go back through sendCallback and sendToJs. The context, WebView, gallery host and dialog are
 * held weakly, so each path checks for null; setWebView must be called before replies can reach
 * the page, and setPageUrl before appInfo or bindAccount are answered.
 */
package com.ss.union.sdk.article.base.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.union.game.sdk.GameSdk;
import com.ss.union.gamecommon.util.ClipboardCompat;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.ToolUtils;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.gamecommon.util.UrlBuilder;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.UserBindHelper;
import com.ss.union.login.sdk.model.BindResult;
import com.ss.union.sdk.article.base.ArticleHost;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.utils.DownloadHelper;
import com.ss.union.sdk.article.base.data.AdsAppBaseActivity;
import com.ss.union.sdk.article.base.data.ImageItem;
import com.ss.union.sdk.common.AppInfo;
import com.ss.union.sdk.common.app.AbsActivity;
import com.ss.union.sdk.common.stats.EventReporter;
import com.ss.union.sdk.pay.PayAccount;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the handler callback so both message kinds, 10 for URIs and 11 for queued calls, run
 * in handleMsg on the main looper's thread.
 */
public class WebJsBridge implements WeakHandler.IHandler {
    private static final String tag = "";

    protected Handler handler;
    /**
     * Hosts accepted by isBridgeUri; a URI with any other host is rejected before it is posted.
     * Built once in the static block and shared by all instances.
     */
    private static Map<String, Boolean> localHosts;
    /**
     * Shared by every instance, so inflation in parseImageList locks on it; a payload that
     * inflates to 8192 bytes or more is treated as unusable.
     */
    private static final byte[] inflateBuffer = new byte[8192];
    /**
     * Filled once, on the first appInfo call, from addSupportedMethods; supportListAdded records
     * that this has happened so later calls reuse the same array.
     */
    private final JSONArray supportList = new JSONArray();
    private boolean supportListAdded = false;
    static {
        localHosts = new ConcurrentHashMap<>();
        localHosts.put("log_event", true);
        localHosts.put("open", true);
        localHosts.put("download_app", true);
        localHosts.put("disable_swipe", true);
        localHosts.put("view_image_list", true);
        localHosts.put("close_current_page", true);
        localHosts.put("private", true);
        localHosts.put("dispatch_message", true);
    }

    /**
     * All four references are weak, so each use reads them into a local and checks for null; the
     * bridge never keeps the activity, page, gallery host or dialog alive.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<WebView> webViewRef;
    private WeakReference<ImageGalleryHost> hostRef;
    private WeakReference<AlertDialog> dialogRef;
    private ArticleHost host;
    /**
     * Set through setPageUrl and read only by isSdkPage; while it is null, appInfo and bindAccount
     * calls are refused.
     */
    private String pageUrl;
    /**
     * Receives log_event calls that arrive through the queued-call path; log_event URIs go to
     * EventReporter instead.
     */
    EventTracker statLogger = new EventTracker("SDK_GAME");

    /**
     * The handler is bound to the main looper with this bridge as its target, so messages posted
     * from the JavaScript thread in reportLocalEvent and parseMsgQueue are handled on the main
     * thread.
     */
    public WebJsBridge(ArticleHost host,Context context){
        this.host = host;
        this.contextRef = new WeakReference<>(context);
        this.handler = new WeakHandler(Looper.getMainLooper(),this);
    }
    /**
     * Fills imageItems from the data query parameter, URL-safe base64 of a deflate-compressed JSON
     * array, and returns the index query parameter as the start position. Returns 0 when the list
     * is null, data is empty, or anything fails; on a failure, items added before it stay in the
     * list.
     */
    private int parseImageList(Uri uri, List<ImageItem> imageItems) {
        if (imageItems == null)
            return 0;
        try {
            String base64 = uri.getQueryParameter("data");
            if (StringUtils.isEmpty(base64))
                return 0;
            byte[] data = Base64.decode(base64, Base64.URL_SAFE);
            Inflater decompresser = new Inflater();
            decompresser.setInput(data);
            String json = null;
            synchronized (inflateBuffer) {
                // A single inflate call into the shared buffer; a result filling all 8192 bytes
                // may not have fit, so it is rejected along with an empty result. For example 500
                // inflated bytes give a 500-byte UTF-8 string, while 8192 give 0 and no items.
                int length = decompresser.inflate(inflateBuffer);
                // The inflater is ended inside the lock before the length check, so the early
                // return still releases it.
                decompresser.end();
                if (length <= 0 || length >= inflateBuffer.length)
                    return 0;
                json = new String(inflateBuffer, 0, length, "UTF-8");
            }
            JSONArray jsonArray = new JSONArray(json);
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                imageItems.add(ImageItem.fromJson(jsonArray.getJSONObject(i),false));
            }
            // Read only after all items were parsed; a non-numeric value throws and the method
            // returns 0 with the items kept.
            String indexStr = uri.getQueryParameter("index");
            if (!StringUtils.isEmpty(indexStr)) {
                return Integer.parseInt(indexStr);
            }
        } catch (Exception e) {
            Logger.w(tag, "view_image_list exception: " + e);
        }
        return 0;
    }
    /**
     * Runs on the main thread for each message 11. Only messages of type call are acted on; other
     * types are dropped without a reply.
     */
    private void processJsMessage(JsMessage jsMsg) throws JSONException {
        Log.e(tag, "processJsMsg: "+jsMsg.func );
        if (!"call".equals(jsMsg.msgType)){
            return;
        }
        /**
         * 如果执行了handleJsCall，那么会将执行结果返回给js
         */
        boolean ret = false;
        if (jsMsg.params == null) { // 没带 params 的调用（如 appInfo）也要有结果对象
            jsMsg.params = new JSONObject();
        }
        // resultParams is the same object as params, so results are written into the caller's
        // arguments; an open call with params {type: "x"} is answered with {type: "x", code: 1}.
        JSONObject resultParams = jsMsg.params;
        ret = handleJsCall(jsMsg, resultParams);
        // Without a callback id nothing further happens: no reply is sent and the log_event,
        // copyToClipboard, download_app and toast actions below are not run.
        if (StringUtils.isEmpty(jsMsg.callbackId)) {
            return;
        }
        // sendCallback的处理，下面是登录Sdk内部的event处理
        if (ret) {
            // Sent only when handleJsCall returned true; close, openApp, enableSwipe and
            // bindAccount return false, and bindAccount replies later from its own callback.
            sendCallback(jsMsg.callbackId, resultParams);
        }
        // These functions fall through to the false result of handleJsCall, so they get no reply
        // and are acted on here instead.
        if ("log_event".equals(jsMsg.func)) {
            resultParams.optString("category");
            resultParams.optString("tag");
            String label = resultParams.optString("label");
            try {
                Long.parseLong(resultParams.optString("value"));
            } catch (Exception e) {
            }
            // Only the label and event_type_value reach the tracker, together with the current
            // activity, which may be null.
            this.statLogger.logEvent(getActivity(), label, resultParams.optString("event_type_value"));
        } else if ("copyToClipboard".equals(jsMsg.func)) {
            copyToClipboard(jsMsg.params);
        } else if ("download_app".equals(jsMsg.func)) {
            String name = jsMsg.params.optString("app_name");
            String url = jsMsg.params.optString("download_url");
            DownloadHelper.download(url, name, this.contextRef.get(), true);
        }else if("toast".equals(jsMsg.func)){
            // get throws when text is absent and the cast fails when it is not a string; either
            // way handleMsg catches it and no toast appears.
            String message = (String) resultParams.get("text");
            UIUtils.displayToast(contextRef.get(),message);
        }
    }
    /**
     * Wraps the result as a callback message keyed by the page's callback id, leaving out params
     * when null. Any failure is swallowed, and the page then gets no reply.
     */
    private void sendCallback(String callbackId,JSONObject params){
        try {
            JSONObject object = new JSONObject();
            object.put("__msg_type", "callback");
            object.put("__callback_id", callbackId);
            if (params != null) {
                object.put("__params", params);
            }
            sendToJs(object);
        } catch (Exception e) {
        }
    }
    // 这里是写死数组的方法
    private void addSupportedMethods(List<String> list) {
        // These names become supportList in the appInfo reply; the list does not name every
        // function handleJsCall accepts, such as bindAccount or enableSwipe.
        list.add("isAppInstalled");
        list.add("appInfo");
        list.add("open");
        list.add("close");
        list.add("gallery");
    }
    /**
     * Does nothing until setWebView has supplied a page, or after the page was collected; the
     * message is serialized with toString and handed to loadUrl.
     */
    private void sendToJs(JSONObject message) {
        if (message == null) {
            return;
        }
        WebView webView = getWebView();
        if (webView != null) {
            String script = "" + message.toString() + ")";
            webView.loadUrl(script);
            if (Logger.debug()) {
                Logger.v(tag, "js_msg " + script);
            }
        }
    }
    /**
     * Checked by handleSchemeUrl; API level 17 is where the JavascriptInterface annotation became
     * required for methods exposed to page script.
     */
    static boolean isSdkAtLeast17() {
        return Build.VERSION.SDK_INT >= 17;
    }
    // 内部处理逻辑，将处理好的逻辑封装成JSONObject
    private boolean handleJsCall(JsMessage jsMsg, JSONObject resultParams) throws JSONException {
        String func = jsMsg.func; // 调用的方法名
        JSONObject params = jsMsg.params; // 调用的参数
        // isSdkPage depends on setPageUrl; on any other page these two calls return false with no
        // reply, and because this gate runs first, bindAccount's params are never read there.
        if (("appInfo".equals(func) || "bindAccount".equals(func)) && !isSdkPage()) {
            return false; // 用户信息和绑定只给 SDK 自己的页面
        }
        if ("isAppInstalled".equals(func)) {
            // checkInstalled always returns true, so this call always gets a reply.
            return checkInstalled(params, resultParams);
        } else if ("appInfo".equals(func)) {
            return getAppInfo(resultParams);
        } else if ("close".equals(func)) {
            Context context = null;
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            // Only a BrowserActivity is finished; either way false is returned, so no reply is
            // sent.
            if (context instanceof BrowserActivity) {
                ((BrowserActivity) context).finish();
            }
            return false;
        } else if ("openApp".equals(func)) {
            // Requires one fixed package to be installed; otherwise a toast is shown and the call
            // ends without a reply.
            if (!ToolUtils.isInstalledApp(contextRef.get(), "com.ss.android.ugc.aweme")) {
                UIUtils.displayToast(contextRef.get(),"");
                return false;
            }
            // get throws when url or host is missing, which ends the call in handleMsg's catch.
            String url = (String) jsMsg.params.get("url");
            String schemeHost = (String) jsMsg.params.get("host");
            if(!TextUtils.isEmpty(schemeHost)&&schemeHost.equals("douyin")){
                url = "" + Uri.parse(url).getQueryParameter("url");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if(getActivity()!=null){
                    getActivity().startActivity(intent);
                }
            }
            return false;
        } else if ("enableSwipe".equals(func)) {
            Log.e(tag, "processJsMsg: disableSwipe");
            boolean enable = false;
            // optBoolean gives false when enable is missing, so a call without it disables swipe.
            if (jsMsg.params.optBoolean("enable")) {
                enable = true;
            }
            Context context = null;
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            // Only a context implementing SwipeControl reacts; any other context ignores the call.
            if (context instanceof SwipeControl) {
                if (enable) {
                    ((SwipeControl) context).enableSwipe();
                } else {
                    ((SwipeControl) context).disableSwipe();
                }
            }
            return false;
        } else if ("open".equals(func)) {
            openPage(jsMsg.params);
            resultParams.put("code", 1);
            return true;
        } else if ("gallery".equals(func)) {
            // code is set to 1 before openImageList runs, so the page is told 1 even when no host
            // or no valid image is found.
            resultParams.put("code", 1);
            openImageList(params, resultParams);
            return true;
        } else if ("bindAccount".equals(func)) {  // 绑定手机号
            // getString throws when mobile or code is absent; the exception leaves through
            // handleMsg's catch and the page gets no reply.
            String mobile = params.getString("mobile");//手机号码
            String smscode = params.getString("code");//短信验证码
            // Replies come later from this callback, with code 0 or 1 added to the same params
            // object; the method returns false so processJsMessage does not reply a second time.
            UserBindHelper.getInstance(contextRef.get()).bind(mobile, smscode, new UserBindHelper.Callback() {
                @Override
                public void onError(int errorCode, long extra, String errorMessage, String extraMessage) {
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        sb.append("errorCode:").append(errorCode).append(" ").append(errorMessage);
                    } else {
                        // With no server message, the text comes from the string resource that
                        // DownloadHelper maps from the error code.
                        sb.append("errorCode:").append(errorCode).append(" ").append(contextRef.get().getResources().getString(DownloadHelper.getErrorMessageId(errorCode)));
                    }
                    UIUtils.displayToast(contextRef.get(), sb.toString());
                    try {
                        resultParams.put("code", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendCallback(jsMsg.callbackId, resultParams);
                }

                @Override
                public void onSuccess(BindResult bindResult) {
                    try {
                        resultParams.put("code", 1);
                        sendCallback(jsMsg.callbackId, resultParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return false;
        }
        return false;
    }
    /**
     * installed is 1 or 0 from the package check, then, if not 1 and open_url is set, from whether
     * an activity handles that URL; it stays -1 when params or context are missing or neither
     * field is set. Example: no pkg_name and a resolvable open_url give 1; an uninstalled pkg_name
     * and empty open_url give 0.
     */
    private boolean checkInstalled(JSONObject params, JSONObject ret) throws JSONException {
        int installed = -1;
        if (params != null) {
            String packageName = params.optString("pkg_name");
            String openUrl = params.optString("open_url");
            Context context = null;
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            if (context != null) {
                if (!StringUtils.isEmpty(packageName)) {
                    installed = ToolUtils.isInstalledApp(context, packageName) ? 1 : 0;
                }
                if (installed != 1 && !StringUtils.isEmpty(openUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(openUrl));
                    installed = ToolUtils.isInstalledApp(context, intent) ? 1 : 0;
                }
            }
        }
        ret.put("installed", installed);
        return true;
    }
    // 复制到剪切板
    private void copyToClipboard(JSONObject params) {
        // Acts only when content is present; the toast text is a string resource looked up by
        // name, then the text is copied under a fixed label.
        if (params.has("content")) {
            UIUtils.displayToast(contextRef.get(), ResourcesId.inst().getId("string", "game_record_clipboard"));
            ClipboardCompat.setText(contextRef.get(), "copyToClipboard", params.optString("content"));
        }
    }
    /**
     * Uses the gallery host from setHost first, then the context if it implements
     * ImageGalleryHost; with neither it returns and nothing is shown. All exceptions are
     * swallowed.
     */
    private void openImageList(JSONObject params, JSONObject result) {
        try {
            ImageGalleryHost galleryHost = null;
            if (this.hostRef != null) {
                galleryHost = this.hostRef.get();
            }
            if (galleryHost == null) {
                Context context = null;
                if (this.contextRef != null) {
                    context = this.contextRef.get();
                }
                if (context instanceof ImageGalleryHost) {
                    galleryHost = (ImageGalleryHost) context;
                }
            }
            if (galleryHost == null) {
                return;
            }
            int index = params.optInt("index", 0);
            List<ImageItem> imageItems = new ArrayList<>();
            // image_list entries are objects; only those ImageItem reports as valid are kept.
            JSONArray images = params.optJSONArray("image_list");
            if (images != null && images.length() > 0) {
                int length = images.length();
                for (int i = 0; i < length; i++) {
                    ImageItem item = ImageItem.fromJson(images.getJSONObject(i), false);
                    if (item.isValid()) {
                        imageItems.add(item);
                    }
                }
            }
            // The plain URL list images is read only when image_list gave no valid items, so the
            // two lists are never merged.
            if (imageItems.isEmpty()) {
                images = params.optJSONArray("images");
            } else {
                images = null;
            }
            if (images != null && images.length() > 0) {
                int length = images.length();
                for (int i = 0; i < length; i++) {
                    String url = images.getString(i);
                    if (DownloadHelper.isValidUrl(url)) {
                        imageItems.add(new ImageItem(url, null));
                    }
                }
            }
            // An out-of-range index falls back to the first image; for example index 5 with 3
            // items opens at 0.
            if (index < 0 || index >= imageItems.size()) {
                index = 0;
            }
            if (!imageItems.isEmpty()) {
                galleryHost.showImageGallery(imageItems, index);
            }
        } catch (Exception e) {
        }
    }
    // 上报数据
    private void reportEvent(Uri uri) {
        String category = uri.getQueryParameter("category");
        String eventTag = uri.getQueryParameter("tag");
        String label = uri.getQueryParameter("label");
        // value and ext_value default to 0 when missing or not a long; category, tag and label are
        // passed as read, possibly null.
        long value = 0;
        try {
            value = Long.parseLong(uri.getQueryParameter("value"));
        } catch (Exception e) {
        }
        long extValue = 0;
        try {
            extValue = Long.parseLong(uri.getQueryParameter("ext_value"));
        } catch (Exception e) {
        }
        EventReporter.onEvent(getActivity(), category, eventTag, label, value, extValue);
    }
    /**
     * Decodes the base64 payload of a fetch-queue result into a JSON array of calls, using the
     * platform default charset. Each entry becomes a JsMessage posted as message 11, so calls are
     * handled in queue order on the main thread.
     */
    private void parseMsgQueue(String encoded) {
        try {
            String json = new String(Base64.decode(encoded, Base64.NO_WRAP));
            if (Logger.debug()) {
                Logger.d(tag, json);
            }
            JSONArray messages = new JSONArray(json);
            int length = messages.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = messages.getJSONObject(i);
                JsMessage jsMessage = new JsMessage();
                // getString throws when __msg_type is missing; the catch below then drops the rest
                // of the queue, while entries already posted still run.
                jsMessage.msgType = item.getString("__msg_type");
                // The null fallback keeps callbackId null when absent, which processJsMessage
                // treats as no reply wanted.
                jsMessage.callbackId = item.optString("__callback_id", null);
                jsMessage.func = item.optString("func");
                jsMessage.params = item.optJSONObject("params");
                // Entries without a type or function name are skipped silently.
                if (!StringUtils.isEmpty(jsMessage.msgType) && !StringUtils.isEmpty(jsMessage.func)) {
                    Message message = this.handler.obtainMessage(11);
                    message.obj = jsMessage;
                    this.handler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            if (Logger.debug()) {
                Logger.w(tag, "failed to parse jsbridge msg queue " + encoded);
            } else {
                Logger.w(tag, "failed to parse jsbridge msg queue");
            }
        }
    }
    /**
     * Answers appInfo with host app, SDK, device and signed-in user fields plus supportList. The
     * JSON keys are what the page reads, so renaming any of them changes what it receives.
     */
    private boolean getAppInfo(JSONObject ret) throws JSONException {
        if (!this.supportListAdded) {
            this.supportListAdded = true;
            List<String> methods = new ArrayList<>();
            addSupportedMethods(methods);
            try {
                Iterator<String> it = methods.iterator();
                while (it.hasNext()) {
                    this.supportList.put(it.next());
                }
            } catch (Exception e) {
            }
        }
        AppInfo appInfo = this.host.getHostAppInfo();
        // getAppName returns null, so appName always comes from appInfo.
        String appName = getAppName();
        if (StringUtils.isEmpty(appName)) {
            appName = appInfo.getName();
        }
        ret.put("appName", appName);
        ret.put("appVersion", appInfo.getVersion());
        ret.put("sdk_version", GameSdk.getInstance().getSdkVersion());
        ret.put("deviceId", EventReporter.getDeviceId());
        ret.put("userid", SpipeData.instance().getUserId());
        ret.put("username", SpipeData.instance().getScreenName());
        ret.put("avator", SpipeData.instance().getmAvatarUrl());
        ret.put("clientkey", GameSdk.getInstance().getClientKey());
        ret.put("clientkey_douyin", GameSdk.getInstance().getDouyinClientKey());
        ret.put("login_type", SpipeData.instance().getLoginType());
        ret.put("access_token",PayAccount.getInstance().getAccessToken());
        ret.put("gameID",SpipeData.instance().getGameId());
        ret.put("login_id",SpipeData.instance().getLogin_id());
        ret.put("openID",SpipeData.instance().getOpenId());
        ret.put("playerID",SpipeData.instance().getmPlayerID());
        ret.put("user_type",SpipeData.instance().getUidType());
        ret.put("netType", NetworkUtils.getNetworkAccessType(appInfo.getContext()));
        // A visitor login reports an empty phone instead of the stored mobile number.
        ret.put("phone", SpipeData.instance().isVisitorLogin() ? "" : SpipeData.instance().getMobile());
        ret.put("supportList", this.supportList);
        Log.e(tag, "getAppInfo");
        return true;
    }
    /**
     * Opens an internal page only from an Activity context, and only while an AbsActivity reports
     * itself active. type must be non-empty and contain no colon, which keeps full URLs out; it
     * becomes the host of an sslocal URL opened in BrowserActivity. Exceptions are swallowed.
     */
    private void openPage(JSONObject openPageParams) {
        Context context = null;
        Activity activity = null;
        try {
            if (this.contextRef != null) {
                context = this.contextRef.get();
            }
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            if (activity == null) {
                return;
            }
            if ((activity instanceof AbsActivity) && !((AbsActivity) activity).isActive()) {
                return;
            }
            String type = openPageParams.optString("type");
            if (!StringUtils.isEmpty(type)) {
                if (type.indexOf(':') < 0) {
                    UrlBuilder builder = new UrlBuilder("sslocal://" + type);
                    JSONObject args = openPageParams.optJSONObject("args");
                    if (args != null && args.length() > 0) {
                        Iterator<String> keys = args.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object obj = args.get(key);
                            if (obj instanceof Integer) {
                                builder.addParam(key, ((Integer) obj).intValue());
                            } else if (obj instanceof Long) {
                                builder.addParam(key, ((Long) obj).longValue());
                            } else if (obj instanceof Double) {
                                builder.addParam(key, ((Double) obj).doubleValue());
                            } else if (obj instanceof String) {
                                builder.addParam(key, (String) obj);
                            }
                        }
                    }
                    String url = builder.build();
                    if (Logger.debug()) {
                        Logger.v(tag, "js open: " + url);
                    }
                    AdsAppBaseActivity.startBrowser(activity, url, null, BrowserActivity.class);
                }
            }
        } catch (Exception e) {
        }
    }
    private WebView getWebView() {
        if (this.webViewRef != null) {
            return this.webViewRef.get();
        }
        return null;
    }
    /**
     * Returns null when no context was given, it was collected, or it is not an Activity; callers
     * must check.
     */
    private Activity getActivity() {
        Context context = null;
        Activity activity = null;
        if (this.contextRef != null) {
            context = this.contextRef.get();
        }
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        return activity;
    }
    // 一定会返回null
    private String getAppName() {
        return null;
    }
    /**
     * Entry point callable from page script, which runs off the main thread, so it only validates
     * and posts the URI as message 10. Returns true when the URI was posted, false for a missing
     * host object, empty input, a non-bridge URI or a parse failure.
     */
    @JavascriptInterface
    public boolean reportLocalEvent(String eventUrl) {
        Logger.d(tag,"reportLocalEvent: "+eventUrl);
        if (this.host == null) {
            return false;
        } else if (StringUtils.isEmpty(eventUrl)) {
            return false;
        } else {
            try {
                Uri uri = Uri.parse(eventUrl);
                if (isBridgeUri(uri)) {
                    Message eventMsg = this.handler.obtainMessage(10);
                    eventMsg.obj = uri;
                    this.handler.sendMessage(eventMsg);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
    /**
     * Must be called before sendToJs or the fetch-queue request can reach the page.
     */
    void setWebView(WebView webView){
        this.webViewRef = new WeakReference<>(webView);
    }
    /** 当前打开的页面（WebViewClient.onPageStarted 告知）. */
    void setPageUrl(String url) {
        this.pageUrl = url;
    }

    /** SDK 自己的站点 https://sdk-home.example 上的页面. */
    private boolean isSdkPage() {
        Uri uri = pageUrl == null ? null : Uri.parse(pageUrl);
        // Only https with exactly this host counts; subdomains and plain http do not match, while
        // a port does not affect the check.
        return uri != null && "https".equals(uri.getScheme()) && "sdk-home.example".equals(uri.getHost());
    }

    /**
     * Passing null clears the previous gallery host, so openImageList and view_image_list fall
     * back to the context.
     */
    void setHost(ImageGalleryHost galleryHost){
        this.hostRef=null;
        if (galleryHost != null) {
            this.hostRef = new WeakReference<>(galleryHost);
        }
    }

    /**
     * Routes bridge-scheme URLs through reportLocalEvent only below API 17; from 17 on this does
     * nothing, and other URLs are ignored at every level.
     */
    void handleSchemeUrl(String url) {
        if (!isSdkAtLeast17() && url != null && url.startsWith("bytedance://")) {
            reportLocalEvent(url);
        }
    }

    /**
     * Asks the user whether the origin may use location. Returns without a prompt, and without
     * invoking the callback, when origin is empty, callback is null or no Activity is available.
     */
    void showGeolocationDialog(final String origin, final GeolocationPermissions.Callback callback) {
        if (!StringUtils.isEmpty(origin) && callback != null) {
            Activity activity = getActivity();
            if (activity != null) {
                AlertDialog alertDialog = null;
                if (this.dialogRef != null) {
                    alertDialog = this.dialogRef.get();
                }
                // A prompt from an earlier request is dismissed first, so only one is shown at a
                // time.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                AlertDialog.Builder builder = this.host.createDialogBuilder(activity);
                builder.setTitle(ResourcesId.inst().getId("string", ""));
                builder.setMessage(activity.getString(ResourcesId.inst().getId("string", ""), origin));
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Allow grants and asks WebView to retain the decision; deny
                                // refuses without retaining it.
                                callback.invoke(origin, true, true);
                                dialogInterface.dismiss();
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                callback.invoke(origin, false, false);
                                dialogInterface.dismiss();
                                return;
                            default:
                        }
                    }
                };
                builder.setNegativeButton(ResourcesId.inst().getId("string", ""), listener);
                builder.setPositiveButton(ResourcesId.inst().getId("string", ""), listener);
                // Back presses and outside taps cannot close the prompt; it ends through a button
                // or dismissDialog.
                builder.setCancelable(false);
                alertDialog = builder.show();
                // Kept so dismissDialog and the next request can close this prompt.
                this.dialogRef = new WeakReference<>(alertDialog);
            }
        }
    }
    /**
     * Accepts only the bridge scheme with a host from localHosts; the host log_event passes on
     * that scheme but fails on https.
     */
    boolean isBridgeUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            if (!"bytedance".equals(uri.getScheme())) {
                return false;
            }
            String host = uri.getHost();
            if (localHosts.containsKey(host)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Lifecycle hooks here and in onPause and onDestroy do no work; the bridge keeps nothing to
     * release beyond its weak references.
     */
    public void onResume() {
    }
    /**
     * Runs on the main thread for message 10 and dispatches on the URI host; exceptions are logged
     * and dropped.
     */
    void handleUri(Uri uri) {
        try {
            String host = uri.getHost();
            if ("log_event".equals(host)) {
                reportEvent(uri);
            } else if ("download_app".equals(host)) {
                String name = uri.getQueryParameter("app_name");
                String url = uri.getQueryParameter("download_url");

                DownloadHelper.download(url, name, this.contextRef.get(), true);
            } else if ("disable_swipe".equals(host)) {
                Context context = null;
                if (this.contextRef != null) {
                    context = this.contextRef.get();
                }
                if (context instanceof SwipeControl) {
                    ((SwipeControl) context).disableSwipe();
                }
            } else if ("view_image_list".equals(host)) {
                ImageGalleryHost galleryHost = null;
                try {
                    if (this.hostRef != null) {
                        galleryHost = this.hostRef.get();
                    }
                    if (galleryHost == null) {
                        Context context = null;
                        if (this.contextRef != null) {
                            context = this.contextRef.get();
                        }
                        if (context instanceof ImageGalleryHost) {
                            galleryHost = (ImageGalleryHost) context;
                        }
                    }
                    if (galleryHost == null) {
                        return;
                    }
                    List<ImageItem> imageItems = new ArrayList<>();
                    // parseImageList fills the list; nothing is shown when it stays empty.
                    int index = parseImageList(uri, imageItems);
                    if (!imageItems.isEmpty()) {
                        galleryHost.showImageGallery(imageItems, index);
                    }
                } catch (Exception e) {
                }
            } else if ("close_current_page".equals(host)) {
                // Finishes whatever Activity the bridge was built with, not only a BrowserActivity
                // as the close call does.
                Context context = this.contextRef.get();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            } else {
                // open passes isBridgeUri but has no branch here, so it returns without effect;
                // only private and dispatch_message go on.
                if (!("private".equals(host) || "dispatch_message".equals(host))) {
                    return;
                }
                handleDispatchUrl(uri.toString());
            }
        } catch (Exception e) {
            Logger.w(tag, "handleUri exception: " + e);
        }
    }
    /**
     * Second half of the queue exchange: the dispatch_message URL makes the page flush its queue
     * through script, and the page answers with a private setresult URL carrying the payload.
     */
    void handleDispatchUrl(String url) {
        if (url != null) {
            if (url.startsWith("bytedance://")) {
                try {
                    // Must match exactly, trailing slash included.
                    if (url.equals("bytedance://dispatch_message/")) {
                        WebView webView = getWebView();
                        if (webView != null) {
                            Log.e(tag, "checkBridgeSchema: " + url);
                            webView.loadUrl("javascript:ToutiaoJSBridge._fetchQueue();void(0);");
                        }
                    } else if (url.startsWith("bytedance://private/setresult/")) {
                        // The scene is the text between the prefix and the first ampersand, the
                        // payload everything after it. For a URL ending in
                        // setresult/SCENE_FETCHQUEUE&abc the scene is SCENE_FETCHQUEUE and the
                        // payload abc; with no ampersand indexOf gives -1 and the URL is ignored.
                        int start = "bytedance://private/setresult/".length();
                        int end = url.indexOf('&', start);
                        if (end > 0) {
                            String scene = url.substring(start, end);
                            String result = url.substring(end + 1);

                            // Other scenes and empty payloads are ignored.
                            if (scene.equals("SCENE_FETCHQUEUE") && result.length() > 0) {
                                parseMsgQueue(result);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    public void onPause() {
    }
    public void onDestroy() {
    }
    /**
     * Closes the last geolocation prompt if it is still showing; does nothing when none was shown
     * or it was collected.
     */
    void dismissDialog() {
        AlertDialog alertDialog = null;
        if (this.dialogRef != null) {
            alertDialog = this.dialogRef.get();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void handleMsg(Message message) {
        if (message == null) {
            return;
        }
        switch (message.what){
            case 10: /*网页内部从内部event中读取需要跳转的uri，然后这里作处理.*/
                try {
                    Uri uri = null;
                    if (message.obj instanceof Uri) {
                        uri = (Uri) message.obj;
                    }
                    if (uri != null) {
                        handleUri(uri);
                    }
                } catch (Exception e) {

                }
                break;
            case 11: /*这部分是Js执行的方法*/
                if (message.obj instanceof JsMessage)
                    try {
                        processJsMessage((JsMessage) message.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
        }
    }

    /**
     * One queued call from the page: msgType must be call to be acted on, func selects the
     * handler, params doubles as the result object, and callbackId is null when no reply is
     * wanted.
     */
    protected static class JsMessage{
        public String msgType;
        public JSONObject params;
        String callbackId;
        String func;
    }
}
