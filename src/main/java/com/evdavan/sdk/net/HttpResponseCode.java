/*
 * Integer result codes matched against server replies, plus -1 for a network failure; 0 means
 * success and the other values name specific rejections.
 */
package com.evdavan.sdk.net;

public class HttpResponseCode {
    public static final int NETWORK_ERROR = -1;
    public static final int SUCCEED = 0;
    public static final int FAILED = 1;
    public static final int INVALID_APPID = 10001;
    public static final int INVALID_USERID = 10002;
    public static final int OUT_OF_TIME = 10003;
    public static final int INVALID_TOKEN = 10004;
    public static final int INVALID_SIGN = 10005;
    public static final int ACCOUNT_ERROR = 10011;
    /**
     * The small values 2 and 5 share their range with SUCCEED and FAILED, so codes must be
     * compared exactly, not by range.
     */
    public static final int NICKNAME_EXIST = 5;
    public static final int ALREADY_EXIST = 10008;
    /**
     * ORDERNO_EXIST and ORDER_EXISTS are equal, so one switch cannot use both as case labels.
     */
    public static final int ORDERNO_EXIST = 10013;
    public static final int ORDER_EXISTS = 10013;
    public static final int INVALID_PATTERN = 10006;
    public static final int INVALID_IMG_SIZE = 10007;
    /**
     * Negative like NETWORK_ERROR, so a below-zero test alone does not prove a network failure.
     */
    public static final int THIRD_PARTY_HAS_BIND = -100;  //第三方绑定了族号
    public static final int NEED_EXAMINE = 2;  //需要认证
    public static final int PHONE_ALREADY_EXIST = 10018;  //手机已经存在
    public static final int INVALID_OLD_PWD = 10009; // 原密码错误
    public static final int CONNECTION_ERROR = 10010;//无效链接

}
