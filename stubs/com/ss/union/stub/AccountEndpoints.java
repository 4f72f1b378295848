/*
 * Stand-in for the account service of the game SDK's server (the /game_sdk/account/* endpoints of
 * com.ss.union.login.sdk.LoginUrls): guest, token, auto, Douyin, SMS-code and phone-bind logins,
 * user info, logout, game id and ID-card verification. Accounts, sessions, bound devices and SMS
 * codes live in memory; each code it "sends" is printed to System.out and readable with lastCode.
 * Replies follow SdkServer's conventions; a login reply's data is the account object read by
 * LoginApi.parseUser.
 */
package com.ss.union.stub;

import com.ss.union.login.sdk.app.IdCardUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class AccountEndpoints {
    /** The game id GAME_ID_URL answers (as the bare body, which SpipeData.getGameIdByNet returns). */
    private static final String GAME_ID = "1001";
    /** Lifetime of a session (login id and access token). */
    private static final long SESSION_SECONDS = 30L * 24 * 3600;

    private static final int TYPE_DOUYIN_DEFAULT = 10;
    private static final int TYPE_PHONE = 12;
    private static final int TYPE_GUEST = 14;

    /** One account with its current session (a new login replaces the session). */
    public static class Account {
        public long userId;
        public String openId;
        /** The account's own credential (a guest logs in with it). */
        public String token;
        /** "guest", "mobile" or "douyin". */
        public String platform;
        public int userType;
        /** The device a guest or Douyin account belongs to. */
        public String deviceId;
        public String mobile = "";
        public String screenName;
        public boolean verified;
        public int logins;
        // current session
        public String loginId;
        public String accessToken;
        public String sessionKey;
        /** Epoch seconds. */
        public long expiresAt;
        /** 0 phone, 1 guest, 2 douyin. */
        public int loginType;
    }

    /** Whether ID-card verification is mandatory (need_verify 1) for every account; off by default, tests set it. */
    public volatile boolean verifyMandatory;
    private final List<Account> accounts = new ArrayList<Account>();
    /** Devices whose guest account has been bound to a phone number. */
    private final Set<String> boundDevices = new HashSet<String>();
    /** mobile -> the code that logs it in (an SMS code, or an auth code of the bind chain). */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> sentCodes = new HashMap<String, String>();
    private final Map<String, List<Long>> codeRequests = new HashMap<String, List<Long>>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final Set<String> usedAuthCodes = new HashSet<String>();
    private final Random random = new Random();
    private long nextUserId = 10001;

    public AccountEndpoints(SdkServer server) {
        server.route("/game_sdk/account/device_bind", this::deviceBind);
        server.route("/game_sdk/account/visitor", this::visitor);
        server.route("/game_sdk/account/login", this::login);
        server.route("/game_sdk/account/auto_login", this::autoLogin);
        server.route("/game_sdk/account/douyin_login", this::douyinLogin);
        server.route("/game_sdk/account/send_code", this::sendCode);
        server.route("/game_sdk/account/mobile_login", this::mobileLogin);
        server.route("/game_sdk/account/bind_mobile", this::bindMobile);
        server.route("/game_sdk/account/auth_code", this::authCode);
        server.route("/game_sdk/account/user_info", this::userInfo);
        server.route("/game_sdk/account/logout", this::logout);
        server.route("/game_sdk/account/game_id", this::gameId);
        server.route("/game_sdk/account/id_verify", this::idVerify);
    }

    // ---- for the pay endpoints and tests

    /** The account whose current session has this access token, or null. */
    public synchronized Account byToken(String accessToken) {
        for (Account a : accounts) {
            if (accessToken != null && accessToken.equals(a.accessToken)) {
                return a;
            }
        }
        return null;
    }

    /** The last SMS code sent to the number, or null. */
    public synchronized String lastCode(String mobile) {
        return sentCodes.get(mobile);
    }

    /** The text of the captcha the number must answer now, or null when none is demanded. */
    public synchronized String captchaText(String mobile) {
        return captchas.get(mobile);
    }

    // ---- endpoints

    /** device_id -> {has_bound}: whether the device's guest account was bound to a phone. */
    private synchronized String deviceBind(Map<String, String> p) throws Exception {
        return SdkServer.success(new JSONObject().put("has_bound", boundDevices.contains(str(p, "device_id"))));
    }

    /** device_id -> the device's guest account (created on first use), without a session yet. */
    private synchronized String visitor(Map<String, String> p) throws Exception {
        String device = str(p, "device_id");
        Account a = null;
        for (Account each : accounts) {
            if (each.userType == TYPE_GUEST && device.equals(each.deviceId)) {
                a = each;
            }
        }
        if (a == null) {
            a = create(TYPE_GUEST, "guest", device);
            a.screenName = "游客" + a.userId;
        }
        return SdkServer.success(user(a));
    }

    /** open_id + token (+ user_id unless 0) -> a new session. */
    private synchronized String login(Map<String, String> p) throws Exception {
        Account a = find("openId", str(p, "open_id"));
        long userId = num(p, "user_id", 0);
        if (a == null || !a.token.equals(str(p, "token")) || (userId != 0 && userId != a.userId)) {
            return SdkServer.refusal(5, "账号或凭证无效");
        }
        return SdkServer.success(startSession(a, (int) num(p, "login_type", 1)));
    }

    /** login_id -> the same session; unknown or expired answers error 1. */
    private synchronized String autoLogin(Map<String, String> p) throws Exception {
        Account a = find("loginId", str(p, "login_id"));
        if (a == null || a.expiresAt < now()) {
            return SdkServer.refusal(1, "登录已过期");
        }
        return SdkServer.success(user(a).put("user_status", 1));
    }

    /** code (each fresh code once) -> the device's Douyin account (created on first use), new session. */
    private synchronized String douyinLogin(Map<String, String> p) throws Exception {
        String code = str(p, "code");
        if (code.isEmpty()) {
            return SdkServer.refusal(2, "授权码为空");
        }
        if (!usedAuthCodes.add(code)) {
            return SdkServer.refusal(6, "授权码已使用");
        }
        String device = str(p, "device_id");
        Account a = null;
        for (Account each : accounts) {
            if ("douyin".equals(each.platform) && device.equals(each.deviceId)) {
                a = each;
            }
        }
        if (a == null) {
            a = create((int) num(p, "uid_type", TYPE_DOUYIN_DEFAULT), "douyin", device);
            a.screenName = "抖音用户" + a.userId;
        }
        return SdkServer.success(startSession(a, (int) num(p, "login_type", 2)));
    }

    /**
     * mobile (+ captcha) -> sends a 6-digit code. From the third request for a number within a
     * minute the code is sent only with the right captcha; otherwise the refusal carries a new
     * captcha (base64 PNG) in data.captcha.
     */
    private synchronized String sendCode(Map<String, String> p) throws Exception {
        String mobile = str(p, "mobile");
        if (!mobile.matches("1\\d{10}")) {
            return SdkServer.refusal(2, "手机号格式不正确");
        }
        long nowMs = System.currentTimeMillis();
        List<Long> times = codeRequests.get(mobile);
        if (times == null) {
            times = new ArrayList<Long>();
            codeRequests.put(mobile, times);
        }
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            if (it.next() < nowMs - 60000) {
                it.remove();
            }
        }
        times.add(nowMs);
        String expected = captchas.get(mobile);
        if (expected != null ? !expected.equalsIgnoreCase(str(p, "captcha")) : times.size() >= 3) {
            String text = digits(4);
            captchas.put(mobile, text);
            JSONObject data = new JSONObject().put("error_code", 4)
                    .put("description", expected != null ? "图形验证码错误" : "请输入图形验证码")
                    .put("captcha", captchaPng(text));
            return new JSONObject().put("message", "error").put("data", data).toString();
        }
        captchas.remove(mobile);
        String code = digits(6);
        codes.put(mobile, code);
        sentCodes.put(mobile, code);
        System.out.println("SdkServer: SMS code " + code + " sent to " + mobile);
        return SdkServer.success(new JSONObject());
    }

    /** mobile + code -> the number's account (created on first use), new session. */
    private synchronized String mobileLogin(Map<String, String> p) throws Exception {
        String mobile = str(p, "mobile");
        if (!takeCode(mobile, str(p, "code"))) {
            return SdkServer.refusal(3, "验证码错误");
        }
        Account a = find("mobile", mobile);
        if (a == null) {
            a = create(TYPE_PHONE, "mobile", "");
            a.mobile = mobile;
            a.screenName = "用户" + mobile.substring(mobile.length() - 4);
        }
        return SdkServer.success(startSession(a, 0));
    }

    /** access_token + mobile + code -> the number is bound; a guest becomes a phone account. */
    private synchronized String bindMobile(Map<String, String> p) throws Exception {
        Account a = byToken(str(p, "access_token"));
        if (a == null) {
            return SdkServer.refusal(5, "登录已失效,请重新登录");
        }
        String mobile = str(p, "mobile");
        Account owner = find("mobile", mobile);
        if (owner != null && owner != a) {
            return SdkServer.refusal(7, "该手机号已注册");
        }
        if (!takeCode(mobile, str(p, "code"))) {
            return SdkServer.refusal(3, "验证码错误");
        }
        a.mobile = mobile;
        if (a.userType == TYPE_GUEST) {
            boundDevices.add(a.deviceId);
            a.userType = TYPE_PHONE;
            a.platform = "mobile";
        }
        return SdkServer.success(new JSONObject().put("mobile", mobile));
    }

    /** access_token -> {auth_code, mobile}: a one-time login code for the account's number. */
    private synchronized String authCode(Map<String, String> p) throws Exception {
        Account a = byToken(str(p, "access_token"));
        if (a == null) {
            return SdkServer.refusal(5, "登录已失效,请重新登录");
        }
        if (a.mobile.isEmpty()) {
            return SdkServer.refusal(8, "未绑定手机号");
        }
        String code = digits(6);
        codes.put(a.mobile, code);
        return SdkServer.success(new JSONObject().put("auth_code", code).put("mobile", a.mobile));
    }

    /** user_id + token + ticket (the session key) -> the account. */
    private synchronized String userInfo(Map<String, String> p) throws Exception {
        Account a = find("userId", str(p, "user_id"));
        if (a == null || !a.token.equals(str(p, "token")) || !str(p, "ticket").equals(a.sessionKey)) {
            return SdkServer.refusal(5, "登录已失效,请重新登录");
        }
        return SdkServer.success(user(a));
    }

    /** login_id -> that session ends. Succeeds also when there is none. */
    private synchronized String logout(Map<String, String> p) throws Exception {
        Account a = find("loginId", str(p, "login_id"));
        if (a != null) {
            a.loginId = null;
            a.accessToken = null;
            a.sessionKey = null;
            a.expiresAt = 0;
        }
        return SdkServer.success(null);
    }

    private String gameId(Map<String, String> p) {
        return GAME_ID;
    }

    /** id_no + id_name + open_id -> "success" and the account verified, for a valid ID and a name. */
    private synchronized String idVerify(Map<String, String> p) throws Exception {
        Account a = find("openId", str(p, "open_id"));
        if (a == null) {
            return SdkServer.refusal(5, "账号不存在");
        }
        if (str(p, "id_name").trim().isEmpty() || !IdCardUtils.isValid(str(p, "id_no"))) {
            return SdkServer.refusal(9, "身份信息不正确");
        }
        a.verified = true;
        return SdkServer.success(new JSONObject().put("has_verified", 1).put("need_verify", verifyMandatory ? 1 : 0));
    }

    // ---- helpers

    private Account create(int userType, String platform, String deviceId) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.openId = "open" + a.userId + hex(4);
        a.token = hex(16);
        a.userType = userType;
        a.platform = platform;
        a.deviceId = deviceId;
        accounts.add(a);
        return a;
    }

    /** A new session replacing the account's last one; user_status 0 marks the first login. */
    private JSONObject startSession(Account a, int loginType) throws Exception {
        a.loginId = "L" + hex(12);
        a.accessToken = hex(16);
        a.sessionKey = hex(12);
        a.expiresAt = now() + SESSION_SECONDS;
        a.loginType = loginType;
        return user(a).put("user_status", a.logins++ == 0 ? 0 : 1);
    }

    /** The account object of the login replies (LoginApi.parseUser). */
    private JSONObject user(Account a) throws Exception {
        return new JSONObject()
                .put("user_id", a.userId)
                .put("open_id", a.openId)
                .put("token", a.token)
                .put("uid_type", a.userType)
                .put("user_type", a.userType)
                .put("login_type", a.loginType)
                .put("platform", a.platform)
                .put("mobile", a.mobile)
                .put("screen_name", a.screenName)
                .put("avatar_url", "")
                .put("gender", 0)
                .put("description", "")
                .put("game_id", GAME_ID)
                .put("player_id", "p" + a.userId)
                // has_verified 0 makes the app ask for the ID card before paying; need_verify 1 makes it mandatory
                .put("has_verified", a.verified ? 1 : 0)
                .put("need_verify", verifyMandatory ? 1 : 0)
                .put("login_id", a.loginId == null ? "" : a.loginId)
                .put("access_token", a.accessToken == null ? "" : a.accessToken)
                .put("session_key", a.sessionKey == null ? "" : a.sessionKey)
                .put("expires_in", Math.max(0, a.expiresAt - now()))
                .put("expires_at", a.expiresAt);
    }

    /** The account whose field (openId, loginId, mobile or userId) equals the value. */
    private Account find(String field, String value) {
        if (value.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            String v = "openId".equals(field) ? a.openId : "loginId".equals(field) ? a.loginId
                    : "mobile".equals(field) ? a.mobile : String.valueOf(a.userId);
            if (value.equals(v)) {
                return a;
            }
        }
        return null;
    }

    /** Uses up the number's code when it matches. */
    private boolean takeCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(codes.get(mobile))) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    private static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static long num(Map<String, String> p, String name, long fallback) {
        try {
            return Long.parseLong(str(p, name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    // ---- captcha image

    /** 3x5 pixel glyphs of the digits 0-9, row by row. */
    private static final String[] GLYPHS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    /** The digits drawn dark on light grey, 6x scaled, as a base64 grayscale PNG (120x48). */
    private static String captchaPng(String text) throws IOException {
        int scale = 6;
        int width = 120;
        int height = 48;
        byte[][] pixels = new byte[height][width];
        for (byte[] row : pixels) {
            java.util.Arrays.fill(row, (byte) 0xE8);
        }
        for (int d = 0; d < text.length(); d++) {
            String glyph = GLYPHS[text.charAt(d) - '0'];
            int left = 12 + d * 4 * scale;
            for (int gy = 0; gy < 5; gy++) {
                for (int gx = 0; gx < 3; gx++) {
                    if (glyph.charAt(gy * 3 + gx) == '1') {
                        for (int y = 0; y < scale; y++) {
                            for (int x = 0; x < scale; x++) {
                                pixels[9 + gy * scale + y][left + gx * scale + x] = (byte) 0x30;
                            }
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
        for (byte[] row : pixels) {
            deflate.write(0); // filter: none
            deflate.write(row);
        }
        deflate.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 0, 0, 0, 0}); // 8-bit grayscale
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
