/*
 * Names the result codes that server responses and the network layer report. Codes 0 and 1 mean
 * general success and failure, and -1 means the request failed locally. Codes from 10001 up are
 * specific server errors.
 */
package com.evdavan.pay.net;

public class HttpResponseCode {
    /**
     * Success text kept next to the numeric codes.
     */
    public static final String RESPONSE_SUCCESS_MSG = "success";

    /**
     * The only negative code, which keeps it apart from every code a server can send.
     */
    public static final int NETWORK_ERROR = -1;
    public static final int SUCCEED = 0;
    public static final int FAILED = 1;

    public static final int NICKNAME_EXIST = 5;         // 昵称已被占用
    public static final int INVALID_APPID = 10001;      // 无效的app id
    public static final int INVALID_USERID = 10002;     // 无效的用户ID
    public static final int OUT_OF_TIME = 10003;        // 访问超时
    public static final int INVALID_TOKEN = 10004;      // 无效的token
    public static final int INVALID_SIGN = 10005;       // 无效的sign
    public static final int INVALID_PATTERN = 10006;    // 无效的格式
    public static final int INVALID_IMG_SIZE = 10007;   // 图片太大
    public static final int ALREADY_EXIST = 10008;      // 已存在
    public static final int INVALID_OLD_PWD = 10009;    // 旧密码错误
    public static final int CONNECTION_ERROR = 10010;   //HTTP 请求失败
    public static final int ACCOUNT_ERROR = 10011;      // 账号错误

    /**
     * These two constants share the value 10013, so a switch cannot have a case for each.
     */
    public static final int ORDERNO_EXIST = 10013;
    public static final int ORDER_EXISTS = 10013;       //订单已存在
}
