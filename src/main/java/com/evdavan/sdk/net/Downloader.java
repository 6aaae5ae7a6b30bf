/*
 * Builds parameter maps for the account, forum, share and logging endpoints, sends them through
 * one shared HttpConnection, and returns either raw response text or objects parsed by JsonHelper.
 * Each public method fills a HashMap with its own fields and then adds one of several shared sets:
 * a sign over sorted values plus the app key, a fixed-format getSign hash, unsigned bind fields,
 * or log fields. It then calls getGetResultContent or getPostResultContent. Both of those lead
 * into getResultContent, which adds Host and forum Cookie headers and installs encodeParams as the
 * parameter encoder. App id, channel id, app key, the current account and the forum account are
 * read from CorePlatform on every call, so each request reflects CorePlatform's state at that
 * moment.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FileManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AvatarUploadResult;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.log.LogParams;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.util.Cipher;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.Md5Util;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载类，与服务器交互的接口
 */
public class Downloader{
    /**
     * Tag for LogUtil; it is used only when parsing a StandardBaseResult throws.
     */
    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * Application context taken in the constructor; every call passes it to CorePlatform,
     * NetworkUtil and HttpRequest.
     */
    private Context mContext;
    /**
     * One connection object shared by every request this instance sends, including multipart
     * uploads and byte downloads.
     */
    private HttpConnection mHttpConnection;

    /**
     * Both fields stay null when context is null, and such an instance cannot send requests, so
     * callers must pass a non-null context.
     */
    public Downloader(Context context){
        if (context != null){
            mContext = context.getApplicationContext();
            mHttpConnection = new HttpConnection();
        }
    }

    /**
     * Adds the camelCase common fields, then a sign computed by generateSign over every entry
     * already in the map plus the app key, so caller fields are signed too. sign is put last and
     * is never part of its own input. Example: after userId 5 and token abc are added, the sorted
     * keys are appId, channelId, t, token, userId, so the MD5 input is appId, channelId, t, then
     * abc, then 5, then the app key. A HashMap argument resolves to the forum overload below, so
     * this one is reached only through the two-argument overload, whose parameter is typed Map.
     */
    private void setGeneralParams(Map<String, String> params) {
        params.put("t", Long.toString(System.currentTimeMillis() / 1000));
        params.put("appId", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
        params.put("channelId", Integer.toString(CorePlatform.getInstance().getChannelId(mContext)));
        String sign = generateSign(params, true);
        params.put("sign", sign);
    }

    /**
     * userId and token are put first so that generateSign includes them; with a null account the
     * map is signed over the common fields alone.
     */
    private void setGeneralParams(Map<String, String> params, Account account) {
        if (account != null) {
            params.put("userId", Integer.toString(account.getUserId()));
            params.put("token", account.getToken());
        }
        setGeneralParams(params);
    }

    /**
     * Shared path for the camelCase signed POST endpoints. It mutates params in place, posts them,
     * and hands the body, which may be empty after a connection failure, to JsonHelper to build a
     * BaseResult.
     */
    private BaseResult sendPostRequest(Account account, HashMap<String, String> params, String url) {
        setGeneralParams(params, account);
        String jsonStr = getPostResultContent(url, params);
        return JsonHelper.getBaseResult(jsonStr);
    }

    /**
     * Starts from an empty StandardBaseResult and replaces it only when the body is non-empty and
     * parses. A connection failure and malformed JSON therefore both yield the default object,
     * never null or an exception. The TypeToken carries the generic type Gson needs at runtime.
     * Unlike sendPostRequest, this adds no common fields, so the caller must sign params first.
     */
    private <T> StandardBaseResult<T> getStandardBaseResult(Account account, String url,
                                                            Map<String, String> params, TypeToken<StandardBaseResult<T>> type) {
        StandardBaseResult<T> bean = new StandardBaseResult<T>();
        String jsonStr = this.getPostResultContent(url, params);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                bean = JsonHelper.getResultBean(jsonStr, type);
            } catch (Exception e) {
                LogUtil.d(TAG, "getStandardBaseResult " + e.getMessage());
            }
        }
        return bean;
    }

    /**
     * 检查是否沃商店用户领取礼包的状态
     * @param account
     * @return
     */
    public StandardBaseResult checkUnicomGiftGetState(Account account) {
        // Signing happens here because getStandardBaseResult sends params exactly as given; the
        // Object type argument leaves the result's data untyped.
        HashMap<String, String> params = new HashMap<String, String>(10);
        setGeneralParams(params, account);
        StandardBaseResult result = this.getStandardBaseResult(account, DownloadParams.UNICOM_GIFT_GET, params,
                new TypeToken<StandardBaseResult<Object>>() {});
        return result;
    }

    /**
     * 创建新的密码(针对沃商店用户)
     * @param newPassword
     * @param account
     * @return
     */
    public BaseResult createNewPwd(String newPassword, Account account) {
        // Only newPassword is supplied here; sendPostRequest adds userId, token, t, appId,
        // channelId and sign.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("newPassword", newPassword);
        return this.sendPostRequest(account, params, DownloadParams.CREATE_NEW_PWD);
    }

    /**
     * 检查用户是否在使用沃商店登陆且未拥有在老虎系统中的账号
     * @param account
     * @return
     */
    public BaseResult checkNewUserState(Account account) {
        // The map starts empty, so the request consists only of the account fields and the signed
        // common fields.
        HashMap<String, String> params = new HashMap<String, String>();
        return this.sendPostRequest(account, params, DownloadParams.IS_NEW_APP_USER);
    }

    /**
     * 绑定短信码
     */
    public BaseResult bindPromotionCode(String code, Account account) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        return this.sendPostRequest(account, params, DownloadParams.BIND_PROMOTION_CODE);
    }

    /**
     * 验证token是否过期
     *
     * @param account
     * @return
     */
    public int validateToken(Account account) {
        // Builds by hand the same camelCase signed set that setGeneralParams produces, plus
        // cellphone when the logged phone number is known. cellphone is inserted before
        // generateSign runs, so it is signed whenever present.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appId", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
        String phoneNum = PlatformLog.getInstance().getLogInfo().getPhoneNum();
        if (!TextUtils.isEmpty(phoneNum)) {
            map.put("cellphone", phoneNum);
        }
        map.put("channelId", Integer.toString(CorePlatform.getInstance().getChannelId(mContext)));
        map.put("t", Long.toString(System.currentTimeMillis() / 1000));
        map.put("token", account.getToken());
        map.put("userId", Integer.toString(account.getUserId()));
        String sign = generateSign(map, true);
        map.put("sign", sign);
        String content = getGetResultContent(DownloadParams.TOKEN_VALIDATE, map);
        // An empty body becomes HttpResponseCode.CONNECTION_ERROR, so callers can tell a network
        // failure apart from a code returned by the server.
        if (TextUtils.isEmpty(content)) {
            return HttpResponseCode.CONNECTION_ERROR;
        } else {
            return JsonHelper.getResultCode(content);
        }
    }

    public Account getUserInfo(Account account) {
        // getGeneralParams signs user id, app id, token, time and app key in a fixed order.
        // user_id and access_token are then added as plain fields taken from the same account, so
        // they match the signed values. Returns null when no body came back.
        HashMap<String, String> map = this.getGeneralParams(account);
        map.put("user_id", Integer.toString(account.getUserId()));
        map.put("access_token", account.getToken());
        String content = getPostResultContent(DownloadParams.GET_USER_INFO, map);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        return JsonHelper.getLoginAccount(content);
    }

    public String getBindInfo(Account account) {
        // Bind endpoints get no sign and no timestamp; the raw response text goes back to the
        // caller to parse.
        HashMap<String, String> map = new HashMap<String, String>(10);
        setBindGeneralParams(account, map);
        return getPostResultContent(DownloadParams.GET_BIND_INFO, map);
    }

    /**
     * With a null account the user id becomes 0 and the token becomes empty. encodeParams drops
     * the empty token, so such a request carries userId=0, appId and the caller's fields.
     * Long.toString widens the int id and gives the same text as Integer.toString.
     */
    private void setBindGeneralParams(Account account, HashMap<String, String> map) {
        int userId = 0;
        String token = "";
        if(account != null) {
            userId = account.getUserId();
            token = account.getToken();
        }
        map.put("userId", Long.toString(userId));
        map.put("token", token);
        map.put("appId", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
    }

    /**
     * 检查登陆账号是否需要显示新消息提醒
     *
     * @param account
     * @return
     */
    public boolean checkRemindTip(Account account) {
        // account must be non-null, because getGeneralParams and the lines below dereference it.
        HashMap<String, String> map = getGeneralParams(account);
        map.put("access_token", account.getToken());
        map.put("user_id", Integer.toString(account.getUserId()));
        String content = getPostResultContent(DownloadParams.CHECK_REMIND, map);
        // Any empty response counts as no reminder, so a network failure never shows the tip.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        return JsonHelper.checkRemind(content);
    }

    /**
     * 激活账号
     *
     * @param code
     * @return
     */
    public BaseResult activeGame(String code) {
        BaseResult result;
        // Uses the account CorePlatform currently holds instead of taking one as an argument; with
        // nobody logged in it returns a blank BaseResult without touching the network.
        Account account = CorePlatform.getInstance().getCurrentAccount(mContext);
        if (account == null) {
            result = new BaseResult();
        } else {

            HashMap<String, String> map = getGeneralParams(account);
            map.put("access_token", account.getToken());
            map.put("user_id", Integer.toString(account.getUserId()));
            map.put("code", code);
            result = JsonHelper.getBaseResult(getPostResultContent(DownloadParams.ACTIVE_GAME, map));
        }
        return result;
    }

    /**
     * 根据mac地址、appid、public、sign 获取临时账号
     *
     * @param mac
     * @return
     */
    public Account tempLogin(String mac) {
        // The sign is the MD5 of mac, app id, time and app key joined with no separators. Example:
        // mac aa, app id 7, time 100 and key K hash the text aa7100K. The server must rebuild the
        // same string, so the order in the format must stay as it is. mac is added after
        // getCommonParams and is covered only by this custom sign.
        long time = System.currentTimeMillis() / 1000;
        String sign = Md5Util.md5(String.format("%s%d%d%s", mac, CorePlatform.getInstance().getAppId(mContext), time,
                CorePlatform.getInstance().getAppKey(mContext)));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("mac", mac);

        String content = getPostResultContent(DownloadParams.TEMP_LOGIN, map);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        return JsonHelper.getLoginAccount(content);
    }

    /**
     * 验证账号名是否有效
     *
     * @param username 需要验证的账号名
     * @return 账号名验证结果
     */
    public BaseResult checkAccountName(String username) {
        // The username check is unsigned and carries no app fields; an empty body is passed
        // straight to JsonHelper.
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("username", username);
        String content = getPostResultContent(DownloadParams.CHECK_USERNAME, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult sendEmailWithAccountInfo(Account account, String email) {
        BaseResult result;
        // A null account short-circuits with a local message instead of sending a request.
        if (account == null) {
            result = new BaseResult();
            result.setMsg("没有登录账号，请重新登录！");
        } else {
            HashMap<String, String> map = getGeneralParams(account);
            map.put("access_token", account.getToken());
            map.put("user_id", Integer.toString(account.getUserId()));
            map.put("email", email);
            String content = getPostResultContent(DownloadParams.SEND_EMAIL, map);
            result = JsonHelper.getBaseResult(content);
        }
        return result;
    }

    /**
     * 注册新账号
     *
     * @param username
     * @param nickname
     * @param password
     * @return
     */
    public String register(String username, String nickname, String password) {
        // The sign order is app id, username, nickname, password, time, app key. It must agree
        // with the values put below, which all come from the same arguments. Returns the raw body.
        long time = System.currentTimeMillis() / 1000;
        String sign = Md5Util.md5(String.format("%d%s%s%s%d%s", CorePlatform.getInstance().getAppId(mContext), username, nickname,
                password, time, CorePlatform.getInstance().getAppKey(mContext)));

        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("username", username);
        map.put("nickname", nickname);
        map.put("password", password);
        return getPostResultContent(DownloadParams.REGISTER_ACCOUNT, map);
    }

    /**
     * 发送手机号码
     *
     * @param account
     * @param phoneNum
     * @return
     */
    public BaseResult sendPhoneNumberWithAccountInfo(Account account, String phoneNum) {
        // account must be non-null: getGeneralParams and the token lookup both dereference it.
        HashMap<String, String> map = getGeneralParams(account);
        map.put("access_token", account.getToken());
        map.put("user_id", Integer.toString(account.getUserId()));
        map.put("mobile_number", phoneNum);
        String content = getPostResultContent(DownloadParams.SEND_PHONE_NUMBER, map);
        return JsonHelper.getBaseResult(content);
    }

    /**
     * 未登录验证邮箱验证码
     * @param code
     * @return
     */
    public BaseResult checkEmailCaptchaWithoutLogin(String email, String code) {
        // The sign covers app id, email, code, time and app key in that order, matching the two
        // fields added after getCommonParams.
        long time = System.currentTimeMillis() / 1000;
        String sign = Md5Util.md5(String.format("%d%s%s%d%s", CorePlatform.getInstance().getAppId(mContext), email,
                code, time, CorePlatform.getInstance().getAppKey(mContext)));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("email", email);
        map.put("verification_code", code);
        String content = getPostResultContent(DownloadParams.CHECK_EMAIL_CAPTCHA, map);
        return JsonHelper.getBaseResult(content);
    }

    /**
     * 验证手机验证码
     * @param code
     * @return
     */
    public BaseResult checkPhoneAuthCode(String phone, String code){
        // Unsigned captcha check for a phone. Its field names, phone and captcha, differ from
        // those of the logged-in variant below, which uses mobile_number and verification_code.
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("phone", phone);
        map.put("captcha", code);
        String content = getPostResultContent(DownloadParams.CHECK_REGISTER_VERIFICATION, map);
        return JsonHelper.getBaseResult(content);
    }

    /**
     * 未登录发送邮箱
     * @param email
     * @return
     */
    public BaseResult sendEmailCaptchaWithoutLogin(String email) {
        long time = System.currentTimeMillis() / 1000;
        // The sign covers app id, email, time and app key.
        String sign = Md5Util.md5(String.format("%d%s%d%s", CorePlatform.getInstance().getAppId(mContext), email,
                time, CorePlatform.getInstance().getAppKey(mContext)));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("email", email);
        String content = getPostResultContent(DownloadParams.SENDEMAIL_WITHOUTLOGIN, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult sendPhoneCaptcha(String phoneNum){
        // Unsigned; the request carries only the phone number.
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("phone", phoneNum);
        String content = getPostResultContent(DownloadParams.FORGETPASSWORD_SEND_PHONENUMBER, map);
        return JsonHelper.getBaseResult(content);
    }

    /**
     *
     * @param phoneNum 需要修改密码的手机号码
     * @param password 新密码
     * @return 服务器返回内容
     */
    public String resetPasswordByPhone(String phoneNum, String password) {
        long time = System.currentTimeMillis() / 1000;
        // Unlike the other custom signs, this one leaves out the app id: phone, password, time,
        // app key. Example: phone 1, password p, time 100 and key K hash 1p100K.
        String sign = Md5Util.md5(String.format("%s%s%d%s",phoneNum, password,
                time, CorePlatform.getInstance().getAppKey(mContext)));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("phone", phoneNum);
        map.put("new_password", password);
        return getPostResultContent(DownloadParams.UPDATE_PASSWORD_BY_PHONE, map);
    }

    /**
     *
     * @param email 需要修改密码的邮箱
     * @param password 新密码
     * @return 服务器返回内容
     */
    public String resetPasswordByEmail(String email, String password) {
        long time = System.currentTimeMillis() / 1000;
        // Same structure as resetPasswordByPhone, with email in place of phone.
        String sign = Md5Util.md5(String.format("%s%s%d%s",email, password,
                time, CorePlatform.getInstance().getAppKey(mContext)));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("email", email);
        map.put("new_password", password);
        return getPostResultContent(DownloadParams.UPDATE_PASSWORD_BY_EMAIL, map);
    }

    /**
     * 获取用户的代币券数量
     * @return 代币券数量
     */
    public BaseResult<Integer> getUserBillInfo(Account account) {
        // camelCase fields built by hand without channelId, so the sign covers appId, t, token and
        // userId, then the app key; the request goes through getGetResultContent.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("appId", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
        map.put("t", Long.toString(System.currentTimeMillis() / 1000));
        map.put("token", account.getToken());
        map.put("userId", Integer.toString(account.getUserId()));
        String sign = generateSign(map, true);
        map.put("sign", sign);
        String content = getGetResultContent(DownloadParams.GET_USER_BILL_INFO, map);
        return JsonHelper.getBaseResult(content);
    }

    public byte[] downloadBytes(String url) {
        // Method code 0 and no parameters. The bytes come from HttpConnection.getByteArray,
        // without the headers or encoder that getResultContent would add.
        HttpRequest request = new HttpRequest(mContext, url, (short) 0, null);
        return mHttpConnection.getByteArray(request);
    }

    /**
     * 使用用户名密码登录获取用户的账号信息
     *
     * @param account
     * @param password
     * @return
     */
    public String login(String account, String password) {

        String appKey = CorePlatform.getInstance().getAppKey(mContext);
        // The cipher key is the last 16 characters of the app key, so keys shorter than 16 are
        // rejected up front. A 20-character key, for example, yields characters 4 through 19.
        if (TextUtils.isEmpty(appKey) || appKey.length() < 16) {
            throw new IllegalArgumentException("appKey is null or length < 16");
        }
        String key = appKey.substring(appKey.length() - 16, appKey.length());
        // account and password are replaced by their encrypted Base64 forms before signing, so
        // both the sign and the sent fields use the encrypted text.
        account = Cipher.base64Encode(Cipher.encrypt(account, key));
        password = Cipher.base64Encode(Cipher.encrypt(password, key));
        long time = System.currentTimeMillis() / 1000;
        // Sign order: encrypted account, encrypted password, app id, time, app key.
        String sign = Md5Util.md5(String.format("%s%s%d%d%s", account, password,
                CorePlatform.getInstance().getAppId(mContext), time, CorePlatform.getInstance().getAppKey(mContext)));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("account", account);
        map.put("password", password);

        LogParams logParams = PlatformLog.getInstance().getLogInfo();
        if (logParams != null) {
            // Missing device values are sent as the literal text null rather than left out,
            // because encodeParams would drop empty values.
            map.put("device_id", TextUtils.isEmpty(logParams.getDeviceId()) ? "null" : logParams.getDeviceId());
            map.put("mac", TextUtils.isEmpty(logParams.getMac()) ? "null" : logParams.getMac());
            map.put("extid", TextUtils.isEmpty(logParams.getExtid()) ? "null" : logParams.getExtid());
            map.put("subscriber_id", TextUtils.isEmpty(logParams.getSubscriberId()) ? "null" : logParams.getSubscriberId());
        }
        return getPostResultContent(DownloadParams.LOGIN_ACCOUNT, map);
    }

    /**
     * 检查账号是否有效
     *
     * @param account 需要验证的账号
     * @return 结果码，无返回内容时为10010
     */
    public int checkToken(Account account) {
        // params already holds t, app_id, channel_id and sign from getGeneralParams; the camelCase
        // appId, token and userId are added alongside them without being signed.
        HashMap<String, String> params = getGeneralParams(account);
        params.put("token", account.getToken());
        params.put("appId", Integer.toString(CorePlatform.getInstance().getAppId(mContext)) );
        params.put("userId", Integer.toString(account.getUserId()));
        String content = getGetResultContent(DownloadParams.CHECK_TOKEN, params);
        // Null or empty content becomes HttpResponseCode.CONNECTION_ERROR, which separates "no
        // response" from a server code.
        if (StringUtil.isNullOrEmpty(content)) {
            return HttpResponseCode.CONNECTION_ERROR;
        }
        return JsonHelper.getResultCode(content);
    }

    public BaseResult updatePassword(Account account, String oldPwd, String newPwd) {
        // The old and new passwords travel as plain fields; the sign covers only the account and
        // the time.
        HashMap<String, String> map = getGeneralParams(account);
        map.put("access_token", account.getToken());
        map.put("user_id", Integer.toString(account.getUserId()));
        map.put("old_password", oldPwd);
        map.put("new_password", newPwd);
        String content = getPostResultContent(DownloadParams.UPDATE_PASSWORD, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult updateNickName(int userId, String newNick, String token) {
        // Returns null, not a BaseResult, when NetworkUtil reports no network, and sends no
        // request in that case; callers must check for null.
        if (NetworkUtil.getInstance(mContext).getNetworkType() == NetworkUtil.NETWORK_NONE) {
            return null;
        }

        long time = System.currentTimeMillis() / 1000;
        // Same user, app, token, time and app key sign as getGeneralParams, but built from the
        // userId and token arguments instead of an Account.
        String sign = getSign(userId, CorePlatform.getInstance().getAppId(mContext), token, time, CorePlatform.getInstance().getAppKey(mContext));
        HashMap<String, String> map = getCommonParams(time, sign);
        map.put("user_id", Integer.toString(userId));
        map.put("nick_name", newNick);
        map.put("access_token", token);
        String content = getPostResultContent(DownloadParams.UPDATE_NICKNAME, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult checkPhone(String phoneNum) {
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("phone", phoneNum);
        String content = getPostResultContent(DownloadParams.CHECK_PHONE, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult bindPhoneNumber(Account account, String phoneNum, String verifyCode) {
        // bindPhoneNumber and the public checkPhoneAuthCode share one endpoint and differ only in
        // bind_flag, which is sent as the text true or false.
        return checkPhoneAuthCode(account, phoneNum, verifyCode, true);
    }

    public BaseResult checkPhoneAuthCode(Account account, String phoneNum, String code) {
        return checkPhoneAuthCode(account, phoneNum, code, false);
    }

    private BaseResult checkPhoneAuthCode(Account account, String phoneNum, String code, boolean isBind) {
        HashMap<String, String> map = getGeneralParams(account);
        map.put("access_token", account.getToken());
        map.put("user_id", Integer.toString(account.getUserId()));
        map.put("mobile_number", phoneNum);
        map.put("verification_code", code);
        map.put("bind_flag", Boolean.toString(isBind));
        // old_mobile_number is sent only when the account already has a phone, so a first bind
        // carries no old number.
        if (!TextUtils.isEmpty(account.getPhone())) {
            map.put("old_mobile_number", account.getPhone());
        }
        String content = getPostResultContent(DownloadParams.CHECK_PHONE_VERIFICATION, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult bindEmail(Account account, String email, String code) {
        HashMap<String, String> map = getGeneralParams(account);
        map.put("access_token", account.getToken());
        map.put("user_id", Integer.toString(account.getUserId()));
        map.put("email", email);
        map.put("verification_code", code);
        // old_email is sent only when the account already holds an email.
        if (!TextUtils.isEmpty(account.getEmail())) {
            map.put("old_email", account.getEmail());
        }
        String content = getPostResultContent(DownloadParams.CHECK_EMAIL_VERIFICATION, map);
        return JsonHelper.getBaseResult(content);
    }

    public BaseResult updateUserInfo(Account account, String password) {
        HashMap<String, String> map = getGeneralParams(account);
        map.put("access_token", account.getToken());
        map.put("user_id", Integer.toString(account.getUserId()));
        // user_name is filled from the nickname and user_account from the user name; mac comes
        // from the platform log info.
        map.put("user_name", account.getNick());
        map.put("user_account", account.getUserName());
        map.put("user_password", password);
        map.put("mac", PlatformLog.getInstance().getLogInfo().getMac());
        String content = getPostResultContent(DownloadParams.COMPLETE_ACCOUNT, map);
        return JsonHelper.getBaseResult(content);
    }

    public AvatarUploadResult uploadAvatar(Account account, String headFile) {
        HashMap<String, String> map = getGeneralParams(account);
        map.put("user_id", Integer.toString(account.getUserId()));
        map.put("access_token", account.getToken());
        // Sent as multipart, with the file at headFile under the field avatar and no cookie. It
        // bypasses getResultContent, so no Host or Cookie header is added. Returns null when the
        // upload yields no body.
        String content = mHttpConnection.getResultContentWithMultiFormData(DownloadParams.UPLOAD_HEADIMAGE, map, "avatar", headFile, null);
        if (TextUtils.isEmpty(content)) {
            return null;
        } else {
            return JsonHelper.getUploadAvatarResult(content);
        }
    }

    public ForumAccount loginBbs(String accessToken) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "login");
        params.put("sys", "android");
        params.put("sdk_version", CorePlatform.getJSVersion());
        params.put("channel_id", String.valueOf(CorePlatform.getInstance().getChannelId(mContext)));
        // The HashMap argument resolves to the forum overload, which signs with the account
        // CorePlatform currently holds; with no current account, no user or sign fields are added.
        // The fields go through getGetResultContent to the forum base URL, without getForumUrl.
        setGeneralParams(params);
        String content = getGetResultContent(DownloadParams.BBS_URL, params);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        return JsonHelper.loginBBS(content, mContext);
    }

    /**
     * 获取私信列表
     *
     * @param page 页数
     * @return
     */
    public ForumResult getSessionList(int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", Integer.toString(page));
        // Forum calls put their module in the URL through getForumUrl and their fields in the
        // parameters. This is the forum overload, adding snake_case user and sign fields from the
        // current account.
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("mypm"), map);
        return JsonHelper.getForumBaseResult(content, false);
    }

    /**
     * 发送私信
     *
     * @param toUser  发送给谁
     * @param message 信息内容
     * @return
     */
    public ForumResult publishMessage(String toUser, String message) {
        HashMap<String, String> map = new HashMap<String, String>();
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        // formhash falls back to an empty string when there is no forum account; encodeParams
        // skips empty values, so the field is then absent from the request.
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        // The bracketed array name is used as the key as written, because encodeParams URL-encodes
        // values only.
        map.put("users[]", toUser);
        map.put("message", message);
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("sendpm"), map);
        return JsonHelper.getForumBaseResult(content, true);
    }

    /**
     * 发送私信
     *
     * @param toUserId 发送给谁
     * @param message  信息内容
     * @return
     */
    public ForumResult publishMessage(int toUserId, String message) {
        HashMap<String, String> map = new HashMap<String, String>();
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        map.put("users[]", Integer.toString(toUserId));
        map.put("message", message);
        // is_userid is the only field that separates this overload from the name-based one above.
        map.put("is_userid", "on");
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("sendpm"), map);
        return JsonHelper.getForumBaseResult(content, true);
    }

    /**
     * 获取对方发来的信息
     *
     * @param lastMessageId
     * @param toUserId
     * @return
     */
    public ForumResult getMessageList(int lastMessageId, int toUserId) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Reuses the mypm module of getSessionList; last_pmid, touid and subop are what set this
        // request apart.
        map.put("last_pmid", Integer.toString(lastMessageId));
        map.put("touid", Integer.toString(toUserId));
        map.put("subop", "view");
        setGeneralParams(map);
        return JsonHelper.getForumBaseResult(getPostResultContent(getForumUrl("mypm"), map), false);
    }

    private String getForumUrl(String moduleKey) {
        // Example: the key mypm gives BBS_URL followed by ?module=mypm. The key is not
        // URL-encoded, so only plain keys should be passed.
        return String.format("%s?module=%s", DownloadParams.BBS_URL, moduleKey);
    }

    public String updateTempJS(String tempCode, int clientVersion) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("module", "viewthreadjs");
        map.put("temp_code", tempCode);
        map.put("temp_version", String.valueOf(clientVersion));
        setGeneralParams(map);
        String content = getGetResultContent(DownloadParams.BBS_URL, map);
        // JsonHelper.parseJavaScriptUpdateResult turns the body, possibly empty, into the returned
        // string.
        return JsonHelper.parseJavaScriptUpdateResult(content);
    }

    /**
     * 获取子版块列表
     *
     * @param parentSectionId 父版块ID
     * @param page            页数
     * @return
     */
    public List<Section> getSections(int parentSectionId, int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The same forumdisplay request with ac nosticky that getNormalThemeList sends, but here
        // the body is parsed into Section objects, and null is returned for an empty body.
        map.put("fid", "" + parentSectionId);
        map.put("page", Integer.toString(page));
        map.put("ac", "nosticky");
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("forumdisplay"), map);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        return JsonHelper.getSection(mContext, content, parentSectionId);
    }

    /**
     * 获取非置顶帖子列表
     *
     * @param sectionId 版面ID
     * @param page      页数
     * @return
     */
    public String getNormalThemeList(String sectionId, int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fid", sectionId);
        map.put("page", Integer.toString(page));
        map.put("ac", "nosticky");
        setGeneralParams(map);
        // getNormalThemeList and getStickyThemeList differ only in ac, and both return the raw
        // body.
        return getPostResultContent(getForumUrl("forumdisplay"), map);
    }

    /**
     * 获取置顶帖子列表
     *
     * @param sectionId 版面ID
     * @param page      页数
     * @return
     */
    public String getStickyThemeList(String sectionId, int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fid", sectionId);
        map.put("page", Integer.toString(page));
        map.put("ac", "sticky");
        setGeneralParams(map);
        return getPostResultContent(getForumUrl("forumdisplay"), map);
    }

    public ForumInformation getForumInfo(int userId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", Integer.toString(userId));
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("profile"), map);
        // Null signals that no profile body came back.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        return JsonHelper.getForumInformation(content, mContext);
    }

    /**
     * 搜索帖子
     *
     * @param key  关键字
     * @param page 页数
     * @return
     */
    public String searchTheme(String key, int page) {

        HashMap<String, String> map = new HashMap<String, String>();
        // Searches by title; srchtxt is URL-encoded by encodeParams like every other value.
        // Returns the raw body.
        map.put("srchtxt", key);
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        map.put("searchsubmit", "true");
        map.put("srchtype", "title");
        map.put("srhlocality", "forum::index");
        map.put("page", Integer.toString(page));
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("search"), map);
        return content;
    }

    /**
     * 获取个人收藏的帖子列表
     *
     * @param page 页数
     * @return
     */
    public ForumResult getPersonCollection(int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", Integer.toString(page));
        setGeneralParams(map);
        // The list calls pass false to getForumBaseResult, the send calls pass true, and collect
        // and cancel use the single-argument form.
        return JsonHelper.getForumBaseResult(getPostResultContent(getForumUrl("myfavthread"), map), false);
    }

    /**
     * 收藏帖子
     *
     * @param themeId 帖子ID
     * @return
     */
    public ForumResult collectTheme(int themeId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", Integer.toString(themeId));
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        map.put("favoritesubmit", "true");
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("favthread"), map);
        // The result comes from the single-argument getForumBaseResult.
        return JsonHelper.getForumBaseResult(content);
    }

    /**
     * 取消收藏的帖子
     *
     * @param themeId 对应收藏帖子ID
     * @return
     */
    public ForumResult cancelCollection(int themeId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("favorite", Integer.toString(themeId));
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        map.put("delfavorite", "true");
        setGeneralParams(map);
        // The module is canfavthread and the id goes under favorite, unlike the id field used for
        // collecting.
        String content = getPostResultContent(getForumUrl("canfavthread"), map);
        return JsonHelper.getForumBaseResult(content);
    }

    /**
     * 获取与个人有关的帖子列表
     *
     * @param page 页数
     * @return
     */
    public ForumResult getPersonTheme(int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", Integer.toString(page));
        setGeneralParams(map);
        return JsonHelper.getForumBaseResult(getPostResultContent(getForumUrl("mythread"), map), false);
    }

    public String getThemeType(int fid) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fid", Integer.toString(fid));
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("getthreadtype"), map);
        return content;
    }

    /**
     * 上传附件
     *
     * @param sectionId 附件对应发帖所在版块ID
     * @param file      需要上传的文件的路径
     * @return 上传后对应附件的ID
     */
    public int uploadAttachmentImage(int sectionId, String file) {
        // Common forum fields are added before the upload. Multipart bypasses getResultContent,
        // which is also why the forum cookie is passed here directly instead of as a header.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", Integer.toString(sectionId));
        setGeneralParams(params);
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        String attachmentId = mHttpConnection.getResultContentWithMultiFormData(
                getForumUrl("forumupload"), params, "Filedata", file,
                forumAccount == null ? null : forumAccount.getCookie());
        try {
            // The body is read as the attachment id in plain digits. -1 covers empty or
            // non-numeric text: 123 parses to 123, while any other text gives -1.
            return TextUtils.isEmpty(attachmentId) ? -1 : Integer.parseInt(attachmentId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 发表新的帖子
     *
     * @param sectionId    发帖版块ID
     * @param title        标题
     * @param content      正文
     * @param attachmentId 附件ID
     * @return
     */
    public ForumResult publishNewThemeWithoutType(int sectionId, String title, String content,
                                                  ArrayList<Integer> attachmentId) {
        // -1 as the type means no typeid field is sent.
        return publishNewTheme(sectionId, -1, title, content, attachmentId);
    }

    /**
     * 发表新的帖子
     *
     * @param sectionId    发帖版块ID
     * @param thType       主题分类
     * @param title        标题
     * @param content      正文
     * @param attachmentId 附件ID
     * @return
     */
    public ForumResult publishNewTheme(int sectionId, int thType, String title, String content,
                                       ArrayList<Integer> attachmentId) {
        HashMap<String, String> map = new HashMap<String, String>();
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        map.put("topicsubmit", "true");
        map.put("infloat", "1");
        map.put("hanglekey", "fastpost");
        map.put("subject", title);
        map.put("message", content);
        map.put("usesing", "1");
        // posting carries the current time in whole seconds.
        map.put("posting", Long.toString(System.currentTimeMillis() / 1000));
        map.put("fid", Integer.toString(sectionId));
        if (thType != -1) {
            map.put("typeid", Integer.toString(thType));
        }
        // Each attachment id becomes its own key; id 42, for example, adds
        // attachnew[42][description]=42. Duplicate ids collapse into one entry because their keys
        // are identical.
        if (attachmentId != null && !attachmentId.isEmpty()) {
            for (int i = 0; i < attachmentId.size(); i++) {
                //attachnew[aid][description]
                map.put(String.format("attachnew[%d][description]", attachmentId.get(i)),
                        Integer.toString(attachmentId.get(i)));
            }
        }
        // Called last, so the user and sign fields overwrite any same-named keys added above.
        setGeneralParams(map);
        return JsonHelper.getForumBaseResult(getPostResultContent(getForumUrl("newthread"), map));
    }

    /**
     * 获取评论列表
     *
     * @param themeId 评论对应帖子的ID
     * @param page    页数
     * @param isAsc   是否正序
     * @return
     */
    public String getCommentList(int themeId, int page, boolean isAsc) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tid", Integer.toString(themeId));
        map.put("page", Integer.toString(page));
        // isAsc true sends ordertype 2 and false sends 1.
        map.put("ordertype", Integer.toString(isAsc ? 2 : 1));
        setGeneralParams(map);
        return getPostResultContent(getForumUrl("viewthread"), map);
    }

    /**
     * 懒加载获取帖子实体信息
     *
     * @param tid           评论对应帖子ID
     * @param isAsc         是否正序
     * @param nextStartBean lastPid, lastNumber
     * @return
     */
    public String getCommentList(int tid, boolean isAsc, Comment nextStartBean) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tid", Integer.toString(tid));
        map.put("ordertype", Integer.toString(isAsc ? 2 : 1));
        // A null nextStartBean leaves out last_pid and last_number; otherwise the pid and number
        // of the given comment are sent to set the starting point.
        if (nextStartBean != null) {
            map.put("last_pid", Integer.toString(nextStartBean.getPid()));
            map.put("last_number", nextStartBean.getNumber());
        }
        setGeneralParams(map);
        return getPostResultContent(getForumUrl("viewthreadflow"), map);
    }

    /**
     * Forum signing from the current CorePlatform account. It writes snake_case user_id, t,
     * access_token, app_id and channel_id, plus a getSign hash of user id, app id, token, time and
     * app key. Unlike the Map overload, this sign does not depend on the other entries in the map.
     * With no current account the map is left unchanged and the request goes out unsigned.
     */
    private void setGeneralParams(HashMap<String, String> map) {
        Account account = CorePlatform.getInstance().getCurrentAccount(mContext);
        if (account != null) {
            int userId = account.getUserId();
            String token = account.getToken();
            map.put("user_id", Long.toString(userId));
            // One time value feeds both t and the sign, so the two always agree even across a
            // second boundary.
            long time = System.currentTimeMillis() / 1000;
            map.put("t", Long.toString(time));
            map.put("access_token", token);
            map.put("app_id", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
            map.put("channel_id", Integer.toString(CorePlatform.getInstance().getChannelId(mContext)));
            String sign = getSign(userId, CorePlatform.getInstance().getAppId(mContext), token, time, CorePlatform.getInstance().getAppKey(mContext));
            map.put("sign", sign);
        }
    }

    public HashMap<String, String> getReplyNotice(int sectionId, int themeId, int commentPid) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("fid", Integer.toString(sectionId));
        map.put("tid", Integer.toString(themeId));
        map.put("infloat", "1");
        map.put("inajax", "1");
        map.put("hanglekey", "reply");
        map.put("repquote", Integer.toString(commentPid));
        setGeneralParams(map);
        String content = getPostResultContent(getForumUrl("getreplycontent"), map);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // The map JsonHelper builds here is what replyTheme takes as notice; null means no body
        // came back.
        return JsonHelper.getReplyNotice(content, mContext);
    }

    /**
     * 回复帖子
     *
     * @param sectionId 发帖对应版块ID
     * @param themeId   发帖对应帖子ID
     * @param title     标题（未发送）
     * @param message   消息内容
     * @param notice    额外的回复参数
     * @param attachId  附件ID
     * @return
     */
    public String replyTheme(int sectionId, int themeId, String title, String message,
                             HashMap<String, String> notice, ArrayList<Integer> attachId) {

        HashMap<String, String> map = new HashMap<String, String>();
        ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
        map.put("formhash", forumAccount == null ? "" : forumAccount.getFormHash());
        map.put("replysubmit", "true");
        map.put("infloat", "1");
        map.put("hanglekey", "fastpost");
        map.put("message", message);
        map.put("usesing", "1");
        map.put("posting", Long.toString(System.currentTimeMillis() / 1000));
        map.put("fid", Integer.toString(sectionId));
        map.put("tid", Integer.toString(themeId));
        // notice entries are merged after the fixed fields, so a notice key replaces a fixed one
        // of the same name. setGeneralParams runs afterwards and so still overrides notice.
        if (notice != null) {
            for (String key : notice.keySet()) {
                map.put(key, notice.get(key));
            }
        }
        if (attachId != null && !attachId.isEmpty()) {
            // Each id becomes its own attachnew key, with the same collapse of duplicate ids as in
            // publishNewTheme.
            for (int i : attachId) {
                //attachnew[aid][description]
                map.put(String.format("attachnew[%d][description]", i), Integer.toString(i));
            }
        }
        setGeneralParams(map);
        return getPostResultContent(getForumUrl("sendreply"), map);
    }

    public BaseResult unBind(Account account, int type) {
        HashMap<String, String> map = new HashMap<String, String>(10);
        setBindGeneralParams(account, map);
        // type is sent as a number alongside the unsigned bind fields.
        map.put("type", Integer.toString(type));
        return JsonHelper.getBaseResult(getPostResultContent(DownloadParams.UNBIND, map));
    }

    public BaseResult shareWithSina(Account account, String content, String picUrl) {
        HashMap<String, String> map = new HashMap<String, String>(10);
        setBindGeneralParams(account, map);
        // Content is pre-encoded as UTF-8 URL text only when FileManager.checkLocalFilePath
        // accepts picUrl; otherwise it is put unchanged. Java always supports UTF-8, so the catch
        // does not lose the content in practice.
        if (FileManager.checkLocalFilePath(picUrl)) {
            try {
                map.put("content", URLEncoder.encode(content, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            map.put("content", content);
        }
        // Multipart upload with the picture under pic and no cookie; the body goes to JsonHelper
        // even when it is empty.
        String result = mHttpConnection.getResultContentWithMultiFormData(DownloadParams.SHARE_WITH_SINA, map, "pic", picUrl, null);
        return JsonHelper.getBaseResult(result);
    }

    @Deprecated
    public BaseResult shareWithQzone(Account account, String title, String url, String comment, String summary, String picUrl) {
        // Everything travels as plain fields in an ordinary POST, and the picture is sent as a URL
        // instead of an upload.
        HashMap<String, String> map = new HashMap<String, String>(10);
        setBindGeneralParams(account, map);
        map.put("title", title);
        map.put("url", url);
        map.put("comment", comment);
        map.put("summary", summary);
        map.put("picUrl", picUrl);
        return JsonHelper.getBaseResult(getPostResultContent(DownloadParams.SHARE_WITH_QZONE, map));
    }

    public BaseResult shareWithQQWeibo(Account account, String content, String picUrl) {
        HashMap<String, String> map = new HashMap<String, String>(10);
        setBindGeneralParams(account, map);
        // Unlike in shareWithSina, the content here is never pre-encoded before the multipart
        // upload.
        map.put("content", content);
        String result = mHttpConnection.getResultContentWithMultiFormData(DownloadParams.SHARE_WITH_QQ_WEIBO, map, "pic", picUrl, null);
        return JsonHelper.getBaseResult(result);
    }

    /**
     * 上传相关操作行为
     *
     * @param loginAccount
     * @param action
     */
    public void uploadOperatorAction(LogParams logInfo, String action, Account loginAccount) {
        HashMap<String, String> map = getGeneralLogParams(logInfo, loginAccount);
        // An empty ip is sent as the text null. The response is discarded, so a failed upload goes
        // unnoticed here.
        map.put("ip", TextUtils.isEmpty(logInfo.getIp()) ? "null" : logInfo.getIp());
        map.put("action", action);
        getGetResultContent("http://log.sdk.example/start", map);
    }

    /**
     * 上传SDK启动时的相关信息
     */
    public String uploadSdkInitLog() {
        LogParams logParams = PlatformLog.getInstance().getLogInfo();
        HashMap<String, String> map = new HashMap<String, String>(10);
        map.put("ltime", "" + System.currentTimeMillis() / 1000);
        // udid joins mac, device id and extid in that order; string concatenation turns a null
        // part into the text null.
        map.put("udid", logParams.getMac() + logParams.getDeviceId() + logParams.getExtid());
        // Taken before the remaining fields are added and without the app key, so it covers only
        // ltime and udid. The sorted keys are ltime then udid, so the MD5 input is the time
        // followed by the udid.
        String sign = generateSign(map, false);
        map.put("sign", sign);
        // Added after the sign and therefore unsigned. The empty-string prefix turns each value
        // into text, and a null getter result becomes the text null.
        map.put("appid", "" + CorePlatform.getInstance().getAppId(mContext));
        map.put("channel", "" + CorePlatform.getInstance().getChannelId(mContext));
        map.put("dt", "" + logParams.getDeviceModel());
        map.put("ppi", "" + logParams.getPPI());
        map.put("system", "" + logParams.getDeviceSys());
        map.put("net", "" + logParams.getNetwork());
        map.put("isp", "" + logParams.getDeviceCarrier());
        map.put("ip", "" + logParams.getIp());
        map.put("action", "start");
        map.put("platform", "android");
        return getGetResultContent("http://log.sdk.example/a", map);
    }

    /**
     * 上传错误Log
     *
     * @param logInfo
     * @param error
     */
    public void uploadErrorLog(LogParams logInfo, String error, Account loginAccount) {
        HashMap<String, String> map = getGeneralLogParams(logInfo, loginAccount);
        map.put("info", error);
        // name and reason are always the text null; the response is discarded.
        map.put("name", "null");
        map.put("reason", "null");
        getGetResultContent("http://log.sdk.example/error", map);
    }

    private HashMap<String, String> getGeneralLogParams(LogParams logInfo, Account loginAccount) {
        HashMap<String, String> map = new HashMap<String, String>(11);
        // user_id falls back to 0 when there is no account or its id is -1.
        map.put("user_id", Integer.toString(loginAccount != null && loginAccount.getUserId() != -1
                ? loginAccount.getUserId() : 0));
        map.put("app_id", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
        // The channel id is sent under the key public.
        map.put("public", Integer.toString(CorePlatform.getInstance().getChannelId(mContext)));
        // Empty text fields become the literal null so that encodeParams does not drop them,
        // keeping these keys present in every log request.
        map.put("app_version", TextUtils.isEmpty(logInfo.getAppVersion()) ? "null" : logInfo.getAppVersion());
        map.put("device_id", TextUtils.isEmpty(logInfo.getDeviceId()) ? "null" : logInfo.getDeviceId());
        map.put("mac", TextUtils.isEmpty(logInfo.getMac()) ? "null" : logInfo.getMac());
        map.put("extid", TextUtils.isEmpty(logInfo.getExtid()) ? "null" : logInfo.getExtid());
        map.put("device_type", "android");
        map.put("device_model", TextUtils.isEmpty(logInfo.getDeviceModel()) ? "null" : logInfo.getDeviceModel());
        map.put("device_sys", TextUtils.isEmpty(logInfo.getDeviceSys()) ? "null" : logInfo.getDeviceSys());
        map.put("device_carrier", TextUtils.isEmpty(logInfo.getDeviceCarrier()) ? "null" : logInfo.getDeviceCarrier());
        map.put("breakout", Integer.toString(logInfo.getBreakout()));
        map.put("idfa", "null");

        return map;
    }

    protected String getGetResultContent(String url, HashMap<String, String> paramsMap) {
        // A timeout of -1 tells getResultContent to keep HttpRequest's defaults. The charset is
        // UTF-8 and the method code is 0 rather than METHOD_POST.
        return getResultContent(url, paramsMap, -1, -1, "UTF-8", (short) 0);
    }

    protected String getPostResultContent(String url, Map<String, String> paramsMap) {
        // Same defaults as getGetResultContent but with HttpRequest.METHOD_POST; most endpoints in
        // this class go through here.
        return getResultContent(url, paramsMap, -1, -1, "UTF-8", HttpRequest.METHOD_POST);
    }

    private String getResultContent(String url, Map<String, String> paramsMap,
                                    int connectionTimeOut, int readTimeOut, final String charset, short method) {
        HttpRequest request = new HttpRequest(mContext, url, method, paramsMap);
        HashMap<String, String> headMap = new HashMap<String, String>();
        // 假如域名问题 重新设置。
        if (url.contains("203.0.113.57")) {
            headMap.put("Host", "user.sdk.example");
        }
        if (url.contains("203.0.113.30")) {
            headMap.put("Host", "user.sdk.example");
        }
        // Forum URLs get a Host header for two specific addresses. Whenever a forum account with a
        // cookie exists, they also get a Cookie header, which is how non-upload forum calls carry
        // the session.
        if (url.contains(DownloadParams.BBS_HOST)) {
            if (url.contains("10.2.26.185")) {
                headMap.put("Host", "testbbs.sdk.example");
            } else if (url.contains("10.2.45.126")) {
                headMap.put("Host", "forum.sdk.example");
            }
            ForumAccount forumAccount = CorePlatform.getInstance().getForumAccount(mContext);
            if (forumAccount != null && !TextUtils.isEmpty(forumAccount.getCookie())) {
                headMap.put("Cookie", forumAccount.getCookie());
            }
        }
        request.setHeaderParams(headMap);
        // The encoder captures charset and delegates to encodeParams; on an encoding failure it
        // returns an empty string, so the request goes out with no parameters.
        request.setParamEncoder(new HttpRequest.ParamEncoder() {
            @Override
            public String encodeParams(Map<String, String> params) {
                String result = "";
                try {
                    result = Downloader.this.encodeParams(params, charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
        // Only non-negative timeouts override the request defaults, which is why the wrappers pass
        // -1.
        if (connectionTimeOut > -1) {
            request.setConnectTimeOut(connectionTimeOut);
        }
        if (readTimeOut > -1) {
            request.setReadTimeOut(readTimeOut);
        }

        return mHttpConnection.getContent(request);
    }

    /**
     * Builds key=value pairs joined by &, URL-encoding values in charset but leaving keys raw, and
     * skipping null or empty values. The order follows HashMap iteration, which does not affect
     * any sign, since signs are computed apart from wire order. Example: a=1 and b empty give a=1.
     * Returns null for a null map and an empty string when every value is empty.
     */
    private String encodeParams(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        if (params == null) {
            return null;
        }
        final StringBuilder encodedParams = new StringBuilder();
        if (StringUtil.isNullOrEmpty(charset)) {
            charset = "UTF-8";
        }
        for (final String key : params.keySet()) {
            final String value = params.get(key);
            if (!StringUtil.isNullOrEmpty(value)) {
                encodedParams.append(key).append("=")
                        .append(URLEncoder.encode(value, charset))
                        .append("&");
            }
        }
        // Removes the trailing & left by the loop; an empty builder is left alone.
        if (encodedParams.length() > 1) {
            encodedParams.deleteCharAt(encodedParams.length() - 1);
        }
        return encodedParams.toString();
    }

    /**
     * Sorts entries by key with String.compareTo, which is case-sensitive, so uppercase keys sort
     * before lowercase. It then joins the values alone, with no keys or separators, optionally
     * adds the app key, and returns the MD5. Example: t=100 and appId=7 sort as appId then t,
     * giving 7100 followed by the app key.
     */
    private String generateSign(Map<String, String> params, boolean isAppKeyInSign) {
        List<Map.Entry<String, String>> sortedEntries =
                new ArrayList<Map.Entry<String, String>>(params.entrySet());
        Collections.sort(sortedEntries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        // 拼接排好序的参数对应的values
        StringBuilder sbSign = new StringBuilder("");
        for (Map.Entry<String, String> entry : sortedEntries) {
            sbSign.append(entry.getValue());
        }

        //加上appKey
        if (isAppKeyInSign) {
            sbSign.append(CorePlatform.getInstance().getAppKey(mContext));
        }

        return Md5Util.md5(sbSign.toString());
    }

    protected String getSign(long userId, int appId, String token, long time, String appKey) {
        // Joins the five values with no separators in the order user id, app id, token, time, app
        // key. User 5, app 7, token abc, time 100 and key K hash 57abc100K.
        return Md5Util.md5(String.format("%d%d%s%d%s", userId, appId, token, time, appKey));
    }

    private String generateSign(Account account, long time) {
        // account must be non-null; its id and token feed getSign together with the app fields.
        return getSign(account.getUserId(), CorePlatform.getInstance().getAppId(mContext), account.getToken(), time, CorePlatform.getInstance().getAppKey(mContext));
    }

    protected HashMap<String, String> getCommonParams(long time, String sign) {
        // Holds only t, app_id, channel_id and sign. Fields callers add afterwards are covered by
        // the sign only if the caller's own sign format included them.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("t", Long.toString(time));
        map.put("app_id", Integer.toString(CorePlatform.getInstance().getAppId(mContext)));
        map.put("channel_id", Integer.toString(CorePlatform.getInstance().getChannelId(mContext)));
        map.put("sign", sign);
        return map;
    }

    private HashMap<String, String> getGeneralParams(Account currentAccount) {
        // time is read once and used for both the sign and the t field, so the two always match.
        long time = System.currentTimeMillis() / 1000;
        String sign = generateSign(currentAccount, time);
        return getCommonParams(time, sign);
    }
}
