/*
 * Holds request field names, server endpoint addresses and builders for third-party sign-in and
 * binding URLs. A static block picks the user host and the forum host from MODE. Each endpoint
 * constant then appends a fixed path to one of those hosts or to the fixed statistics host. The
 * URL builders only format ids and the token into fixed templates and make no network calls.
 */
package com.evdavan.sdk.net;

import com.evdavan.sdk.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadParams {
    private static final String TAG = DownloadParams.class.getSimpleName();
    /**
     * Names of request fields as the server receives them, so renaming a value changes the request
     * itself.
     */
    public static final String REQUEST_PARAM_APPID = "app_id";
    public static final String REQUEST_PARAM_CHANNELID = "channel_id";
    public static final String REQUEST_PARAM_T = "t";
    public static final String REQUEST_PARAM_SIGN = "sign";
    public static final String REQUEST_PARAM_USER_ACCOUNT = "user_account";
    public static final String REQUEST_PARAM_PASSWORD = "user_password";
    public static final String REQUEST_PARAM_NICK_NAME = "user_name";
    public static final String REQUEST_PARAM_USERID = "user_id";
    public static final String REQUEST_PARAM_ACCESS_TOKEN = "access_token";
    public static final String REQUEST_PARAM_MOBILE_NUMBER = "mobile_number";
    public static final String REQUEST_PARAM_EMAIL = "email";
    public static final String REQUEST_PARAM_VERIFICATION_CODE = "verification_code";
    public static final String REQUEST_PARAM_PAGE = "page";
    public static final String REQUEST_PARAM_PAGE_SIZE = "page_size";
    public static final String REQUEST_PARAM_OLD_PASSWORD = "old_password";
    public static final String REQUEST_PARAM_NEW_PASSWORD = "new_password";
    public static final String REQUEST_PARAM_MAC = "mac";

    /**
     * Name read from server replies; it has the same text as REQUEST_PARAM_USERID.
     */
    public static final String RESPONSE_PARAM_USER_ID = "user_id";

    /**
     * Chosen against the environment constants in the static block. Setting it to SIT1, SIT2 or
     * UAT changes both hosts, and the change applies only when the class is initialized.
     */
    public static final int MODE = 0;
    /**
     * Sort-order values: 1 is descending and 2 is ascending.
     */
    public static final int ORDER_TYPE_DESC = 1;
    public static final int ORDER_TYPE_ASC = 2;
    private static final int RELEASE = 0;
    private static final int SIT1 = 1;
    private static final int SIT2 = 2;
    private static final int UAT = 3;
    /**
     * Base address for the log endpoints. It already ends in a slash, so their paths are appended
     * without one.
     */
    private static final String STATISTICS_HOST = "http://log.sdk-vendor.example/";

    /**
     * Assigned only in the static block and not final. If MODE matched no case, these would stay
     * null and every URL built from them would begin with "null".
     */
    protected static String HOST;
    protected static String BBS_HOST;

    static {
        // Static initializers run in the order they are written, so this block must stay above the
        // constants that read HOST and BBS_HOST; placed below them, those constants would be built
        // from null.
        switch (MODE) {
            case RELEASE:
                HOST = "http://user.sdk-vendor.example";
                BBS_HOST = "http://bbs.sdk-vendor.example";
                break;
            case SIT1:
                HOST = "http://203.0.113.57";
                BBS_HOST = "http://10.2.45.126";
                break;
            case SIT2:
                HOST = "http://203.0.113.30";
                BBS_HOST = "http://10.2.45.126";
                break;
            case UAT:
                HOST = "http://user.sdk-vendor.example";
                BBS_HOST = "http://10.2.45.126";
                break;
            default:
                break;
        }
    }

    /**
     * Each constant below is computed once when the class loads, so assigning HOST or BBS_HOST
     * later would not change it.
     */
    protected static final String BBS_URL = BBS_HOST + "/api/sdk/index.php";

    /**
     * User-service endpoints, each HOST plus a fixed path. Most use the /m/api prefix, while some
     * sit under /m or at the root, so the paths cannot be swapped freely.
     */
    protected static final String GET_USER_INFO = HOST + "/m/api/getUserInfo";
    protected static final String GET_USER_BILL_INFO = HOST + "/m/api/getUserBillInfo";
    protected static final String TOKEN_VALIDATE = HOST + "/m/api/sdkValidate";
    protected static final String CHECK_REMIND = HOST + "/m/api/remind";
    protected static final String UPLOAD_HEADIMAGE = HOST + "/m/api/uploadHeadImg";
    protected static final String UPDATE_PASSWORD = HOST + "/m/api/updatePwd";
    protected static final String UPDATE_NICKNAME = HOST + "/m/api/changeNickName";
    protected static final String SEND_PHONE_NUMBER = HOST + "/m/api/sendPhoneCaptcha";
    protected static final String CHECK_PHONE_VERIFICATION = HOST + "/m/api/checkPhoneCaptcha";
    protected static final String CHECK_EMAIL_VERIFICATION = HOST + "/m/api/checkEmailCaptcha";
    protected static final String SEND_EMAIL = HOST + "/m/api/sendEmailCaptcha";
    protected static final String LOGIN_ACCOUNT = HOST + "/m/api/secureLogin";
    protected static final String ACTIVE_GAME = HOST + "/m/api/activeGame";
    protected static final String COMPLETE_ACCOUNT = HOST + "/m/api/completeUserInfo";
    protected static final String CHECK_TOKEN = HOST + "/m/api/validate";
    protected static final String TEMP_LOGIN = HOST + "/m/api/tempLogin";
    protected static final String REGISTER_ACCOUNT = HOST + "/m/api/register";
    protected static final String CHECK_REGISTER_VERIFICATION = HOST + "/m/checkPhoneCaptcha";
    protected static final String FORGETPASSWORD_SEND_PHONENUMBER = HOST + "/m/sendPhoneCaptchaFindPwd";
    protected static final String UPDATE_PASSWORD_BY_PHONE = HOST + "/m/api/updatePwdByPhone";
    protected static final String UPDATE_PASSWORD_BY_EMAIL = HOST + "/m/api/updatePwdByEmail";
    protected static final String SENDEMAIL_WITHOUTLOGIN = HOST + "/m/api/sendEmailCaptchaWithOutLogin";
    protected static final String CHECK_EMAIL_CAPTCHA = HOST + "/m/api/checkEmailCaptchaWithOutLogin";
    protected static final String CHECK_PHONE = HOST + "/checkPhone";
    protected static final String CHECK_USERNAME = HOST + "/m/checkUsername";
    protected static final String GET_BIND_INFO = HOST + "/queryBindRelation";
    protected static final String UNBIND = HOST + "/unBindRelation";
    protected static final String SHARE_WITH_SINA = HOST + "/addTForSina";
    protected static final String SHARE_WITH_QZONE = HOST + "/addShareForQQ";
    protected static final String SHARE_WITH_QQ_WEIBO = HOST + "/addTForQQ";
    protected static final String CREATE_NEW_PWD = HOST + "/m/api/createNewPassword";
    protected static final String IS_NEW_APP_USER = HOST + "/m/api/isNewAppUser";
    protected static final String BIND_PROMOTION_CODE = HOST + "/m/api/bindPromotionCode";
    protected static final String UNICOM_GIFT_GET = HOST + "/getLtGiftPage";
    /**
     * Log endpoints built on the fixed statistics host; they do not depend on MODE.
     */
    protected static final String APP_OPERATION = STATISTICS_HOST + "start";
    protected static final String SDK_START_LOG = STATISTICS_HOST + "a";
    protected static final String ERROR = STATISTICS_HOST + "error";

    /**
     * Writes appId and channelId in decimal into the redirect location, e.g. 12 and 3 give
     * "MSDK:APPID:12:3". The redirect part is inserted as is, without percent-encoding.
     */
    public static String getSinaLoginUrl(int appId, int channelId) {
        return String.format(
                "https://api.weibo.com/oauth2/authorize?client_id=WEIBO_CLIENT_ID&forcelogin=true&display=mobile&response_type=code&redirect_uri=http://user.sdk-vendor.example/weiboLogin?location=MSDK:APPID:%d:%d", appId, channelId);
    }

    /**
     * The template takes userId, appId, token and then channelId, which differs from the parameter
     * order. The token is inserted without escaping.
     */
    public static String getSinaSetAccountUrl(int userId, String token, int appId, int channelId) {
        return String.format(
                "https://api.weibo.com/oauth2/authorize?client_id=WEIBO_CLIENT_ID&forcelogin=true&display=mobile&response_type=code&redirect_uri=http://user.sdk-vendor.example/weiboLogin?location=COMPLETE,%d,%d,%s,%d,CHOOSE", userId, appId, token, channelId);
    }

    public static String getTencentLoginUrl(int appId, int channelId) {
        // Unlike the Weibo builders, the redirect target is percent-encoded as UTF-8, so its ?, :
        // and , characters stay inside the one redirect_uri value.
        StringBuilder sb = new StringBuilder(
                "http://openapi.qzone.qq.com/oauth/show?which=Login&display=mobile&response_type=code&client_id=QQ_CLIENT_ID&redirect_uri=");
        try {
            sb.append(URLEncoder.encode(String.format("http://user.sdk-vendor.example/qqLogin?MSDK:APPID:%d:%d", appId, channelId), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only logs. If it ran, the URL would lack
            // the redirect target but would still get the scope.
            LogUtil.d(TAG, "getTencentLoginUrl " + e.getMessage());
        }
        sb.append("&scope=get_user_info,list_album,upload_pic,add_weibo,add_t,add_pic_t,add_share");
        return sb.toString();
    }

    public static String getQQSetAccountUrl(int userId, String token, int appId, int channelId) {
        StringBuilder sb = new StringBuilder(
                "http://openapi.qzone.qq.com/oauth/show?which=Login&display=mobile&response_type=code&client_id=QQ_CLIENT_ID&redirect_uri=");
        try {
            // Carries the COMPLETE marker, e.g. user 7, app 12, token "abc" and channel 3 give
            // "COMPLETE,7,12,abc,3,CHOOSE" before encoding.
            sb.append(URLEncoder.encode(String.format("http://user.sdk-vendor.example/qqLogin?COMPLETE,%d,%d,%s,%d,CHOOSE", userId, appId, token, channelId), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.d(TAG, "getQQSetAccountUrl " + e.getMessage());
        }
        sb.append("&scope=get_user_info,list_album,upload_pic,add_weibo,add_t,add_pic_t,add_share");
        return sb.toString();
    }

    public static String getPwrdLoginUrl(int appId, int channelId) {
        // Both ids are written in decimal into a plain query string on the user host.
        return String.format("http://user.sdk-vendor.example/moauth?appId=%d&channelId=%d", appId, channelId);
    }

    public static String getPwrdSetAccountUrl(int userId, String token, int appId, int channelId) {
        // Here the values follow the order appId, channelId, userId, token, and the token is not
        // URL-encoded.
        return String.format("http://user.sdk-vendor.example/moauth?appId=%d&channelId=%d&userId=%d&token=%s&isChoose=true", appId, channelId, userId, token);
    }

    public static String getSinaBindUrl(int userId, String token, int appId, int channelId) {
        // Same layout as getSinaSetAccountUrl, but with the BIND marker and no trailing CHOOSE.
        return String.format(
                "https://api.weibo.com/oauth2/authorize?client_id=WEIBO_CLIENT_ID&forcelogin=true&display=mobile&response_type=code&redirect_uri=http://user.sdk-vendor.example/weiboLogin?location=BIND,%d,%d,%s,%d", userId, appId, token, channelId);
    }

    public static String getQQWeiboBindUrl(int userId, String token, int appId, int channelId) {
        // User, app, token and channel travel together in the state parameter as one
        // comma-separated list.
        return String.format(
                "https://open.t.qq.com/cgi-bin/oauth2/authorize?123456789&client_id=QQ_WEIBO_CLIENT_ID&display=mobile&response_type=code&redirect_uri=http://user.sdk-vendor.example/tQQLogin&state=%d,%d,%s,%d", userId, appId, token, channelId);
    }

    public static String getQzoneBindUrl(int userId, String token, int appId, int channelId) {
        // BIND form of getQQSetAccountUrl, encoded the same way and with the same scope list.
        StringBuilder sb = new StringBuilder(
                "http://openapi.qzone.qq.com/oauth/show?which=Login&display=mobile&response_type=code&client_id=QQ_CLIENT_ID&redirect_uri=");
        try {
            sb.append(URLEncoder.encode(String.format("http://user.sdk-vendor.example/qqLogin?BIND,%d,%d,%s,%d", userId, appId, token, channelId), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.d(TAG, "getQzoneBindUrl " + e.getMessage());
        }
        sb.append("&scope=get_user_info,list_album,upload_pic,add_weibo,add_t,add_pic_t,add_share");
        return sb.toString();
    }

}
