// Stands in for the SDK's platform server: an in-memory HTTP server for the user, pay, statistics and forum hosts.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The platform server the SDK talks to, kept in memory and answering from what clients send.
 * The SDK reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=getPort()), so every request URI carries the host the code names; requests are
 * routed by that host. There is no app registry: a test tells it each app's key with
 * {@link #registerApp}. Calls of an app id it was not told about answer 10001 (invalid app id),
 * since neither signs nor secureLogin's encrypted fields can be checked without the key.
 */
public class PlatformServer {
    static final String USER_HOST = "user.sdk-vendor.example";
    static final String PAY_HOST = "user.example";
    static final String BBS_HOST = "bbs.sdk-vendor.example";
    private static final String BBS_PATH = "/api/sdk/index.php";
    private static final Set<String> LOG_HOSTS =
            new HashSet<>(Arrays.asList("log.sdk.example", "log.sdk-vendor.example"));
    private static final Set<String> LOG_PATHS = new HashSet<>(Arrays.asList("/start", "/a", "/error"));
    private static final int MAX_AVATAR_SIZE = 2 * 1024 * 1024;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An account. The forum handler reads the public fields. */
    public static class User {
        public int id;
        public String userName;
        public String nick;
        /** Avatar URL served by this server, "" when none was uploaded. */
        public String avatar = "";
        String password = "";
        String phone = "";
        String email = "";
        boolean temporary;
        boolean hasPwd;
        /** A temporary account is reminded (tips) once. */
        boolean remind;
        int credit;
        int leaveUnit;
        int avatarVersion;
        String promotionCode;
        /** Nick names on the third platforms, null while not bound. */
        String sinaName;
        String qqName;
        boolean giftTaken;
        /** App id → the user_games row written when the user first signed in to that app. */
        final Map<Integer, Map<String, Object>> games = new LinkedHashMap<>();
        final Set<Integer> activated = new HashSet<>();
    }

    /** An error answer: code and message, in the shape the caller's parser reads. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Reply json(Object value) {
            byte[] body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return new Reply(200, "application/json; charset=utf-8", body, null);
        }

        static Reply html(String page) {
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply text(String text) {
            String t = text.trim();
            String type = t.startsWith("{") || t.startsWith("[") ? "application/json" : "text/plain";
            return new Reply(200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply image(byte[] bytes) {
            String type = imageType(bytes);
            return new Reply(200, type == null ? "application/octet-stream" : "image/" + type, bytes, null);
        }

        static Reply redirect(String url) {
            return new Reply(302, null, new byte[0], url);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final ForumHandler mForum;
    private final PayHandler mPay;
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<Integer, String> mAppKeys = new HashMap<>();
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mTokens = new HashMap<>();
    private final Map<String, Integer> mTempByMac = new HashMap<>();
    /** Open captcha per phone or e-mail, and the last one issued (kept after use, for tests). */
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, String> mLastCaptchas = new HashMap<>();
    /** Phones and e-mails whose captcha was checked and not yet used; a password reset needs one. */
    private final Set<String> mVerified = new HashSet<>();
    /** App id → activation code → used. Apps without codes need no activation. */
    private final Map<Integer, Map<String, Boolean>> mActivationCodes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mLogs = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mShares = new HashMap<>();
    /** Images this server handed out, by host + path. */
    private final Map<String, byte[]> mImages = new HashMap<>();
    private int mNextUserId = 10001;

    private PlatformServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::serve);
        mForum = new ForumHandler(this);
        mPay = new PayHandler(this);
    }

    /** Starts on 127.0.0.1; port 0 picks any free port. */
    public static PlatformServer start(int port) throws IOException {
        PlatformServer server = new PlatformServer(port);
        server.mHttp.start();
        return server;
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    // ---- calls of a test or an example

    /** Tells the server an app's key; signs and secureLogin's fields of that app id are checked with it. */
    public synchronized void registerApp(int appId, String appKey) {
        mAppKeys.put(appId, appKey);
    }

    /** The last captcha issued for a phone number or e-mail, or null. */
    public synchronized String lastCaptcha(String phoneOrEmail) {
        return mLastCaptchas.get(address(phoneOrEmail));
    }

    /** Statistics received on a path ("/start", "/a", "/error"), oldest first. */
    public synchronized List<Map<String, String>> logs(String path) {
        return copy(mLogs.get(path.startsWith("/") ? path : "/" + path));
    }

    /** Shares received on a path ("/addTForSina", "/addTForQQ", "/addShareForQQ"); "pic" holds a picture's size. */
    public synchronized List<Map<String, String>> shares(String path) {
        return copy(mShares.get(path.startsWith("/") ? path : "/" + path));
    }

    /** Forgets a token, so that its next use answers token invalid. */
    public synchronized void revokeToken(String token) {
        mTokens.remove(token);
    }

    /** Marks the newest order of that game order number paid (payment itself never pays). */
    public synchronized void markOrderPaid(String appOrderNo) {
        mPay.markPaid(appOrderNo);
    }

    /** From now on the app's users are inactive until they send one of its codes (each once). */
    public synchronized void addActivationCode(int appId, String code) {
        mActivationCodes.computeIfAbsent(appId, k -> new HashMap<>()).put(code, false);
    }

    /**
     * Binds a third platform to a user, as its OAuth pages would (they are not served here).
     * Type as unBindRelation's: 0 QQ, 2 Sina.
     */
    public synchronized void bindThirdParty(int userId, int type, String name) {
        User user = mUsers.get(userId);
        if (user == null || (type != 0 && type != 2)) {
            throw new IllegalArgumentException("no user " + userId + " or unknown type " + type);
        }
        if (type == 0) {
            user.qqName = name;
        } else {
            user.sinaName = name;
        }
    }

    // ---- lookups for the forum handler

    /** The user a token was issued to, or null. */
    public synchronized User userForToken(String token) {
        Integer id = token == null ? null : mTokens.get(token);
        return id == null ? null : mUsers.get(id);
    }

    public synchronized User userById(int id) {
        return mUsers.get(id);
    }

    public synchronized User userByNick(String nick) {
        for (User user : mUsers.values()) {
            if (user.nick != null && user.nick.equals(nick)) {
                return user;
            }
        }
        return null;
    }

    // ---- transport

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            }
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary.find()) {
                parseMultipart(body, boundary.group(1), params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (BBS_HOST.equals(host)) {
                // The forum handler has its own lock and calls back into this one, so it runs outside it.
                if (BBS_PATH.equals(path)) {
                    String answer = mForum.handle(params, files, exchange.getRequestHeaders().getFirst("Cookie"));
                    reply = Reply.text(answer == null ? "" : answer);
                } else {
                    byte[] bytes = mForum.attachment(path);
                    reply = bytes == null ? Reply.notFound() : Reply.image(bytes);
                }
            } else {
                synchronized (this) {
                    reply = route(host, path, uri.getRawQuery(), params, files, ip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            reply = new Reply(500, "text/plain; charset=utf-8", body, null);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(String host, String path, String rawQuery, Map<String, String> p, Map<String, byte[]> files,
                        String ip) {
        byte[] image = mImages.get(host + path);
        if (image != null) {
            return Reply.image(image);
        }
        if (USER_HOST.equals(host)) {
            return userApi(path, p, files, ip);
        }
        if (PAY_HOST.equals(host)) {
            return mPay.handle(path, rawQuery, p);
        }
        if (LOG_HOSTS.contains(host) && LOG_PATHS.contains(path)) {
            return Reply.json(statistics(path, p));
        }
        return Reply.notFound();
    }

    // ---- user API

    private Reply userApi(String path, Map<String, String> p, Map<String, byte[]> files, String ip) {
        try {
            switch (path) {
                case "/m/api/secureLogin":
                    return Reply.json(secureLogin(p, ip));
                case "/m/api/register":
                    return Reply.json(register(p, ip));
                case "/m/api/tempLogin":
                    return Reply.json(tempLogin(p, ip));
                case "/m/api/getUserInfo": {
                    User user = general(p, "user_id", "access_token");
                    return Reply.json(accountAnswer(user, v(p, "access_token"), intOf(p, "app_id"), ip, ""));
                }
                case "/m/api/getUserBillInfo":
                    return Reply.json(ok("", "leaveUnit", sorted(p).leaveUnit));
                case "/m/api/sdkValidate":
                    sorted(p);
                    return Reply.json(ok(""));
                case "/m/api/validate":
                    general(p, "userId", "token");
                    return Reply.json(ok(""));
                case "/m/api/remind": {
                    User user = general(p, "user_id", "access_token");
                    boolean remind = user.temporary && user.remind;
                    user.remind = false;
                    return Reply.json(ok("", "remind", remind ? 1 : 0));
                }
                case "/m/api/uploadHeadImg":
                    return Reply.json(uploadAvatar(p, files));
                case "/m/api/updatePwd": {
                    User user = general(p, "user_id", "access_token");
                    if (!user.hasPwd || !user.password.equals(v(p, "old_password"))) {
                        throw new Fail(10009, "原密码错误");
                    }
                    user.password = required(p, "new_password", "新密码不能为空");
                    return Reply.json(ok("密码修改成功"));
                }
                case "/m/api/changeNickName": {
                    User user = general(p, "user_id", "access_token");
                    String nick = required(p, "nick_name", "昵称不能为空");
                    checkNickFree(nick, user);
                    user.nick = nick;
                    return Reply.json(ok("昵称修改成功"));
                }
                case "/m/api/sendPhoneCaptcha":
                    general(p, "user_id", "access_token");
                    issueCaptcha(phone(v(p, "mobile_number")));
                    return Reply.json(ok("验证码已发送"));
                case "/m/api/checkPhoneCaptcha":
                    return Reply.json(checkPhoneCaptchaWithLogin(p));
                case "/m/api/sendEmailCaptcha":
                    general(p, "user_id", "access_token");
                    issueCaptcha(email(v(p, "email")));
                    return Reply.json(ok("验证码已发送"));
                case "/m/api/checkEmailCaptcha": {
                    User user = general(p, "user_id", "access_token");
                    String email = email(v(p, "email"));
                    checkAccountFree(email, user);
                    checkCaptcha(email, v(p, "verification_code"));
                    mVerified.remove(address(email));
                    user.email = email;
                    return Reply.json(ok("邮箱绑定成功"));
                }
                case "/m/api/sendEmailCaptchaWithOutLogin": {
                    String key = appKey(p, "app_id");
                    checkSign(v(p, "app_id") + v(p, "email") + v(p, "t") + key, p);
                    issueCaptcha(email(v(p, "email")));
                    return Reply.json(ok("验证码已发送"));
                }
                case "/m/api/checkEmailCaptchaWithOutLogin": {
                    String key = appKey(p, "app_id");
                    checkSign(v(p, "app_id") + v(p, "email") + v(p, "verification_code") + v(p, "t") + key, p);
                    checkCaptcha(v(p, "email"), v(p, "verification_code"));
                    return Reply.json(ok("验证成功"));
                }
                case "/m/checkPhoneCaptcha":
                    checkCaptcha(v(p, "phone"), v(p, "captcha"));
                    return Reply.json(ok("验证成功"));
                case "/m/sendPhoneCaptchaFindPwd":
                    issueCaptcha(phone(v(p, "phone")));
                    return Reply.json(ok("验证码已发送"));
                case "/m/api/updatePwdByPhone":
                case "/m/api/updatePwdByEmail":
                    return Reply.json(resetPassword(p, path.endsWith("Phone") ? "phone" : "email", ip));
                case "/m/api/activeGame":
                    return Reply.json(activeGame(p));
                case "/m/api/completeUserInfo":
                    return Reply.json(completeUserInfo(p));
                case "/checkPhone": {
                    // 10018 is what the bind screen waits for before it asks for a code: the number is free.
                    String phone = phone(v(p, "phone"));
                    checkAccountFree(phone, null);
                    return Reply.json(result(10018, "手机号可以绑定"));
                }
                case "/m/checkUsername": {
                    // A free phone number gets its code here: the register and bind screens say one was sent.
                    String name = required(p, "username", "账号不能为空");
                    checkAccountFree(name, null);
                    if (isPhone(name)) {
                        issueCaptcha(name);
                        return Reply.json(ok("验证码已发送"));
                    }
                    return Reply.json(ok("账号可以使用"));
                }
                case "/queryBindRelation": {
                    User user = tokenUser(v(p, "token"), v(p, "userId"));
                    return Reply.json(ok("", "sina", user.sinaName != null, "sina_name", nz(user.sinaName),
                            "qq", user.qqName != null, "qq_name", nz(user.qqName)));
                }
                case "/unBindRelation":
                    return Reply.json(unBind(p));
                case "/addTForSina":
                case "/addTForQQ":
                case "/addShareForQQ":
                    return Reply.json(share(path, p, files));
                case "/m/api/createNewPassword": {
                    User user = sorted(p);
                    if (user.hasPwd) {
                        throw new Fail(1, "已设置过密码");
                    }
                    user.password = required(p, "newPassword", "密码不能为空");
                    user.hasPwd = true;
                    return Reply.json(ok("密码设置成功"));
                }
                case "/m/api/isNewAppUser":
                    if (sorted(p).promotionCode != null) {
                        throw new Fail(1, "已绑定推广码");
                    }
                    return Reply.json(ok(""));
                case "/m/api/bindPromotionCode": {
                    User user = sorted(p);
                    String code = required(p, "code", "推广码不能为空");
                    if (user.promotionCode != null) {
                        throw new Fail(1, "已绑定推广码");
                    }
                    user.promotionCode = code;
                    return Reply.json(ok("推广码绑定成功"));
                }
                case "/getLtGiftPage":
                    return Reply.json(giftState(p));
                case "/ltGift":
                case "/ltGift/take":
                    return giftPage(path, p);
                case "/m/home":
                    return Reply.html(html("", ""));
                default:
                    return Reply.notFound();
            }
        } catch (Fail f) {
            return Reply.json(result(f.code, f.getMessage()));
        }
    }

    private Map<String, Object> secureLogin(Map<String, String> p, String ip) throws Fail {
        String key = appKey(p, "app_id");
        checkSign(v(p, "account") + v(p, "password") + v(p, "app_id") + v(p, "t") + key, p);
        String account = decrypt(v(p, "account"), key);
        String password = decrypt(v(p, "password"), key);
        User user = userByAccount(account);
        if (user == null) {
            throw new Fail(10002, "账号不存在");
        }
        if (!user.hasPwd || !user.password.equals(password)) {
            throw new Fail(10011, "账号或密码错误");
        }
        return accountAnswer(user, issueToken(user), intOf(p, "app_id"), ip, "登录成功");
    }

    private Map<String, Object> register(Map<String, String> p, String ip) throws Fail {
        String key = appKey(p, "app_id");
        String name = v(p, "username");
        String nick = v(p, "nickname");
        String password = v(p, "password");
        checkSign(v(p, "app_id") + name + nick + password + v(p, "t") + key, p);
        if (name.isEmpty() || nick.isEmpty() || password.isEmpty()) {
            throw new Fail(1, "请填写账号、昵称和密码");
        }
        checkAccountFree(name, null);
        checkNickFree(nick, null);
        User user = newUser();
        user.userName = name;
        user.nick = nick;
        user.password = password;
        user.hasPwd = true;
        setContact(user, name);
        mVerified.remove(address(name));
        return accountAnswer(user, issueToken(user), intOf(p, "app_id"), ip, "注册成功");
    }

    private Map<String, Object> tempLogin(Map<String, String> p, String ip) throws Fail {
        String key = appKey(p, "app_id");
        String mac = v(p, "mac");
        checkSign(mac + v(p, "app_id") + v(p, "t") + key, p);
        if (mac.isEmpty()) {
            throw new Fail(1, "缺少设备标识");
        }
        // The same device gets its temporary account back while it is still temporary.
        Integer id = mTempByMac.get(mac);
        User user = id == null ? null : mUsers.get(id);
        if (user == null || !user.temporary) {
            user = newUser();
            user.userName = "guest" + user.id;
            user.nick = "游客" + user.id;
            user.temporary = true;
            user.remind = true;
            mTempByMac.put(mac, user.id);
        }
        return accountAnswer(user, issueToken(user), intOf(p, "app_id"), ip, "登录成功");
    }

    private Map<String, Object> resetPassword(Map<String, String> p, String field, String ip) throws Fail {
        String key = appKey(p, "app_id");
        String address = v(p, field);
        String password = v(p, "new_password");
        checkSign(address + password + v(p, "t") + key, p);
        User user = userByAccount(address);
        if (user == null) {
            throw new Fail(10002, "账号不存在");
        }
        if (!mVerified.remove(address(address))) {
            throw new Fail(1, "请先完成验证码验证");
        }
        if (password.isEmpty()) {
            throw new Fail(1, "新密码不能为空");
        }
        user.password = password;
        user.hasPwd = true;
        return accountAnswer(user, issueToken(user), intOf(p, "app_id"), ip, "密码重置成功");
    }

    private Map<String, Object> uploadAvatar(Map<String, String> p, Map<String, byte[]> files) throws Fail {
        User user = general(p, "user_id", "access_token");
        byte[] bytes = files.get("avatar");
        if (bytes == null || bytes.length == 0) {
            throw new Fail(1, "请选择头像图片");
        }
        if (bytes.length > MAX_AVATAR_SIZE) {
            throw new Fail(10007, "图片太大");
        }
        String type = imageType(bytes);
        if (type == null) {
            throw new Fail(10006, "不支持的图片格式");
        }
        user.avatar = "http://" + USER_HOST + "/avatar/" + user.id + "/" + (++user.avatarVersion) + "." + type;
        mImages.put(USER_HOST + URI.create(user.avatar).getPath(), bytes);
        return ok("头像上传成功", "avatar", user.avatar);
    }

    private Map<String, Object> checkPhoneCaptchaWithLogin(Map<String, String> p) throws Fail {
        User user = general(p, "user_id", "access_token");
        String phone = phone(v(p, "mobile_number"));
        boolean bind = "true".equals(v(p, "bind_flag"));
        if (bind) {
            checkAccountFree(phone, user);
        }
        checkCaptcha(phone, v(p, "verification_code"));
        if (bind) {
            mVerified.remove(address(phone));
            user.phone = phone;
            return ok("手机绑定成功");
        }
        return ok("验证成功");
    }

    private Map<String, Object> activeGame(Map<String, String> p) throws Fail {
        User user = general(p, "user_id", "access_token");
        int appId = intOf(p, "app_id");
        Map<String, Boolean> codes = mActivationCodes.get(appId);
        if (codes != null && !user.activated.contains(appId)) {
            String code = v(p, "code").trim();
            if (!Boolean.FALSE.equals(codes.get(code))) {
                throw new Fail(1, "激活码无效");
            }
            codes.put(code, true);
        }
        user.activated.add(appId);
        return ok("激活成功");
    }

    private Map<String, Object> completeUserInfo(Map<String, String> p) throws Fail {
        User user = general(p, "user_id", "access_token");
        if (!user.temporary) {
            throw new Fail(1, "账号已是正式账号");
        }
        String name = required(p, "user_account", "账号不能为空");
        String nick = required(p, "user_name", "昵称不能为空");
        String password = required(p, "user_password", "密码不能为空");
        checkAccountFree(name, user);
        checkNickFree(nick, user);
        user.userName = name;
        user.nick = nick;
        user.password = password;
        user.hasPwd = true;
        user.temporary = false;
        user.remind = false;
        setContact(user, name);
        mVerified.remove(address(name));
        return ok("账号完善成功");
    }

    private Map<String, Object> unBind(Map<String, String> p) throws Fail {
        User user = tokenUser(v(p, "token"), v(p, "userId"));
        String type = v(p, "type");
        if ("0".equals(type) && user.qqName != null) {
            user.qqName = null;
        } else if ("2".equals(type) && user.sinaName != null) {
            user.sinaName = null;
        } else {
            throw new Fail(1, "该账号未绑定此平台");
        }
        return ok("解绑成功");
    }

    private Map<String, Object> share(String path, Map<String, String> p, Map<String, byte[]> files) throws Fail {
        User user = tokenUser(v(p, "token"), v(p, "userId"));
        boolean sina = path.equals("/addTForSina");
        if (sina ? user.sinaName == null : user.qqName == null) {
            throw new Fail(1, sina ? "尚未绑定新浪微博" : "尚未绑定QQ");
        }
        Map<String, String> share = new LinkedHashMap<>(p);
        byte[] pic = files.get("pic");
        if (pic != null) {
            share.put("pic", Integer.toString(pic.length));
            if (sina) {
                // With a picture the client URL-encodes the text once more.
                share.put("content", decode(v(p, "content")));
            }
        }
        if (!path.equals("/addShareForQQ") && v(share, "content").isEmpty()) {
            throw new Fail(1, "分享内容不能为空");
        }
        mShares.computeIfAbsent(path, k -> new ArrayList<>()).add(share);
        return ok("分享成功");
    }

    /** StandardBaseResult shape: code, message, result (the gift page URL). */
    private Map<String, Object> giftState(Map<String, String> p) {
        try {
            User user = sorted(p);
            if (user.giftTaken) {
                throw new Fail(1, "礼包已领取");
            }
            return obj("code", 0, "message", "", "result", "http://" + USER_HOST + "/ltGift?userId=" + user.id
                    + "&token=" + v(p, "token"));
        } catch (Fail f) {
            return obj("code", f.code, "message", f.getMessage());
        }
    }

    /** The gift page and its take link; taking ends at /m/home with error and message, as the client reads it. */
    private Reply giftPage(String path, Map<String, String> p) {
        User user;
        try {
            user = tokenUser(v(p, "token"), v(p, "userId"));
        } catch (Fail f) {
            return Reply.redirect(home(f.code, f.getMessage()));
        }
        if (path.equals("/ltGift/take")) {
            if (user.giftTaken) {
                return Reply.redirect(home(1, "礼包已领取"));
            }
            user.giftTaken = true;
            return Reply.redirect(home(0, "礼包领取成功"));
        }
        String take = "http://" + USER_HOST + "/ltGift/take?userId=" + user.id + "&token=" + encode(v(p, "token"));
        return Reply.html(html("礼包", user.giftTaken ? "<p>礼包已领取</p>"
                : "<p>" + escape(user.nick) + "，您有一份礼包可以领取。</p><a href=\"" + escape(take) + "\">领取礼包</a>"));
    }

    private static String home(int code, String message) {
        return "http://" + USER_HOST + "/m/home?error=" + code + "&message=" + encode(message);
    }

    // ---- statistics

    private Map<String, Object> statistics(String path, Map<String, String> p) {
        // The start log signs its ltime and udid without the app key.
        if (path.equals("/a") && !md5(v(p, "ltime") + v(p, "udid")).equalsIgnoreCase(v(p, "sign"))) {
            return result(10005, "无效的sign");
        }
        mLogs.computeIfAbsent(path, k -> new ArrayList<>()).add(new LinkedHashMap<>(p));
        return ok("ok");
    }

    // ---- checks shared with the pay part

    /** The key of the app named by that parameter; 10001 for an app this server was not told about. */
    String appKey(Map<String, String> p, String appIdKey) throws Fail {
        String key = null;
        try {
            key = mAppKeys.get(Integer.parseInt(v(p, appIdKey).trim()));
        } catch (NumberFormatException ignored) {
            // no such app
        }
        if (key == null) {
            throw new Fail(10001, "无效的app id");
        }
        return key;
    }

    void checkSign(String source, Map<String, String> p) throws Fail {
        if (!md5(source).equalsIgnoreCase(v(p, "sign"))) {
            throw new Fail(10005, "无效的sign");
        }
    }

    /** The user a token was issued to, who must be the user id sent with it; else 10004. */
    User tokenUser(String token, String userId) throws Fail {
        Integer id = mTokens.get(token);
        if (id == null || !id.toString().equals(userId.trim())) {
            throw new Fail(10004, "本次登录已失效，请重新登录");
        }
        return mUsers.get(id);
    }

    /** Calls signed md5(userId appId token t appKey), app id in app_id. */
    User general(Map<String, String> p, String userIdKey, String tokenKey) throws Fail {
        String key = appKey(p, "app_id");
        checkSign(v(p, userIdKey) + v(p, "app_id") + v(p, tokenKey) + v(p, "t") + key, p);
        return tokenUser(v(p, tokenKey), v(p, userIdKey));
    }

    /** Calls signed with all values sorted by key plus the app key, with appId, userId and token. */
    User sorted(Map<String, String> p, String... unsigned) throws Fail {
        String key = appKey(p, "appId");
        Map<String, String> signed = new TreeMap<>(p);
        signed.remove("sign");
        for (String name : unsigned) {
            signed.remove(name);
        }
        checkSign(String.join("", signed.values()) + key, p);
        return tokenUser(v(p, "token"), v(p, "userId"));
    }

    // ---- state helpers

    private User newUser() {
        User user = new User();
        user.id = mNextUserId++;
        mUsers.put(user.id, user);
        return user;
    }

    private String issueToken(User user) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        String token = hex(bytes);
        mTokens.put(token, user.id);
        return token;
    }

    /** The account answer: code, msg and the whole get_info, since it replaces the stored account. */
    private Map<String, Object> accountAnswer(User user, String token, int appId, String ip, String msg) {
        if (!user.games.containsKey(appId)) {
            user.games.put(appId, obj("appId", appId, "userId", user.id, "ip", ip,
                    "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())));
        }
        Map<String, Boolean> codes = mActivationCodes.get(appId);
        boolean active = codes == null || user.activated.contains(appId);
        Map<String, Object> info = obj("user_id", user.id, "access_token", token, "user_name", user.nick,
                "user_account", user.userName, "user_imageUrl", user.avatar, "user_credit", user.credit,
                "user_games", new ArrayList<>(user.games.values()), "email", user.email, "mobile_number", user.phone,
                "source", user.temporary ? -1 : 0, "isActive", active, "havePwd", user.hasPwd);
        return ok(msg, "get_info", info);
    }

    /** A user whose user name, phone or e-mail is that account. */
    private User userByAccount(String account) {
        String a = address(account);
        for (User user : mUsers.values()) {
            if (a.equals(address(user.userName)) || a.equals(address(user.phone)) || a.equals(address(user.email))) {
                return user;
            }
        }
        return null;
    }

    private void checkAccountFree(String account, User self) throws Fail {
        User other = userByAccount(account);
        if (other != null && other != self) {
            throw new Fail(10008, "该账号已被使用");
        }
    }

    private void checkNickFree(String nick, User self) throws Fail {
        User other = userByNick(nick);
        if (other != null && other != self) {
            throw new Fail(5, "昵称已被占用");
        }
    }

    private static void setContact(User user, String account) {
        if (isPhone(account)) {
            user.phone = account;
        } else if (isEmail(account)) {
            user.email = account;
        }
    }

    private void issueCaptcha(String address) {
        String code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        mCaptchas.put(address(address), code);
        mLastCaptchas.put(address(address), code);
    }

    /** Accepts the open captcha of that phone or e-mail once, whichever call issued it. */
    private void checkCaptcha(String address, String code) throws Fail {
        String a = address(address);
        String open = mCaptchas.get(a);
        if (open == null || !open.equals(code.trim())) {
            throw new Fail(1, "验证码错误");
        }
        mCaptchas.remove(a);
        mVerified.add(a);
    }

    private static String phone(String value) throws Fail {
        if (!isPhone(value)) {
            throw new Fail(10006, "手机号格式错误");
        }
        return value;
    }

    private static String email(String value) throws Fail {
        if (!isEmail(value)) {
            throw new Fail(10006, "邮箱格式错误");
        }
        return value;
    }

    private static boolean isPhone(String value) {
        return value != null && value.matches("1\\d{10}");
    }

    private static boolean isEmail(String value) {
        return value != null && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String address(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    // ---- small helpers

    static String v(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    static int intOf(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(v(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String required(Map<String, String> p, String key, String msg) throws Fail {
        String value = v(p, key);
        if (value.trim().isEmpty()) {
            throw new Fail(1, msg);
        }
        return value;
    }

    static String nz(String value) {
        return value == null ? "" : value;
    }

    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static Map<String, Object> result(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    /** A code 0 answer with msg and more pairs. */
    static Map<String, Object> ok(String msg, Object... more) {
        Map<String, Object> map = result(0, msg);
        map.putAll(obj(more));
        return map;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        if (list != null) {
            for (Map<String, String> item : list) {
                out.add(Collections.unmodifiableMap(new LinkedHashMap<>(item)));
            }
        }
        return out;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    static String escape(String text) {
        return nz(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Inverts the client's AES/ECB/PKCS5Padding with the last 16 characters of the app key, base64. */
    private static String decrypt(String base64, String appKey) throws Fail {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64.replace('-', '+').replace('_', '/'));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = appKey.substring(appKey.length() - 16).getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(10006, "账号或密码格式错误");
        }
    }

    /** jpeg, png, gif, bmp or webp by the first bytes, else null. */
    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "jpeg";
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "png";
        }
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "gif";
        }
        if (b.length > 2 && b[0] == 'B' && b[1] == 'M') {
            return "bmp";
        }
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E') {
            return "webp";
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** k=v&k=v, URL-decoded UTF-8. */
    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** multipart/form-data: fields as UTF-8 text, parts with a file name (and bytes) as files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            int headAt = indexOf(body, headEnd, start);
            if (next < 0 || headAt < 0 || headAt > next) {
                break;
            }
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            String head = new String(body, start, headAt - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headAt + 4, Math.max(headAt + 4, end));
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    if (content.length > 0) {
                        files.put(name.group(1), content);
                    }
                } else {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
