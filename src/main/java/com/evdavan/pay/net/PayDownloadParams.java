/*
 * Builds the signed request URLs for the payment endpoints. A static block picks the host and
 * derives every endpoint URL from it. Each URL builder collects parameters from the
 * EvdavanPayManager singleton into a map, signs the map with generateSign, then adds the remaining
 * fields and joins everything into a GET query string. The moment "sign" and any unsigned fields
 * are added controls which fields the signature covers.
 */
package com.evdavan.pay.net;

import android.text.TextUtils;

import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.util.LogUtil;
import com.evdavan.pay.util.Md5Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PayDownloadParams {
    protected static final String PAY_RECORD;
    protected static final String PAY_RECORD_BY_PAGE;
    protected static final String PAYMENT;
    protected static final String PAYMENT_FORWARD;
    protected static final String PAYMENT_LAOHUBI_TOP_UP;
    protected static String HOST;
    public static final String REQUEST_PARAM_T = "t";
    public static final String REQUEST_PARAM_APPID = "app_id";
    public static final String REQUEST_PARAM_CHANNELID = "channel_id";
    public static final String REQUEST_PARAM_SIGN = "sign";
    public static final String REQUEST_PARAM_PAGE = "page";
    public static final String REQUEST_PARAM_PAGE_SIZE = "page_size";
    public static final String REQUEST_PARAM_USERID = "user_id";
    public static final String REQUEST_PARAM_ACCESS_TOKEN = "access_token";

    /**
     * Selects the host in the static block below.
     */
    public static final int MODE = 0;

    static {
        // The endpoint constants are built from HOST after this switch, so they must stay below
        // it.
        switch (MODE)
        {
            case 0:
                HOST = "http://user.example";
                break;
            case 1:
                HOST = "http://203.0.113.69";
                break;
        }
        PAY_RECORD = HOST + "/m/api/myOrder";
        PAY_RECORD_BY_PAGE = HOST + "/m/api/myOrderByPage";
        PAYMENT = HOST + "/m/charge/v1";
        PAYMENT_FORWARD = HOST + "/m/charge/v2";
        PAYMENT_LAOHUBI_TOP_UP = HOST + "/m/charge/evdavan/v1";
    }

    /**
     * Builds the charge URL. The signature covers user, app, token, time in seconds, platform 2,
     * amount, order number, call type, and optionally serverId, channelId and ext. desc is added
     * after signing, so it is not covered.
     */
    public static String getOrderUrl(int callType) {
        HashMap<String, String> requestParams = new HashMap<String, String>(10);
        requestParams.put("userId", "" + EvdavanPayManager.getInstance().getUserId());
        requestParams.put("appId", "" + EvdavanPayManager.getInstance().getAppId());
        requestParams.put("token", EvdavanPayManager.getInstance().getUserToken());
        requestParams.put("t", "" + System.currentTimeMillis() / 1000);
        requestParams.put("platform", "2");
        requestParams.put("amount", "" + EvdavanPayManager.getInstance().getPrice());
        requestParams.put("appOrder", "" + EvdavanPayManager.getInstance().getOrderNo());
        requestParams.put("callType", "" + callType);

        // A zero serverId or channelId is left out of both the signature and the URL.
        int serverId = EvdavanPayManager.getInstance().getServerId();
        if (serverId != 0) {
            requestParams.put("serverId", "" + serverId);
        }
        int channelId = EvdavanPayManager.getInstance().getChannelId();
        if (channelId != 0) {
            requestParams.put("channelId", "" + channelId);
        }

        // the sign is computed over the raw ext; the URL carries the encoded one
        String ext = EvdavanPayManager.getInstance().getExt();
        if (!TextUtils.isEmpty(ext)) {
            requestParams.put("ext", ext);
        }
        // The map must not contain "sign" yet, because generateSign would include every value in
        // it.
        String sign = generateSign(requestParams, true);

        // ext is fetched again and replaced with its URL-encoded form, so the URL carries the
        // encoded value while the signature used the raw one.
        ext = EvdavanPayManager.getInstance().getExt();
        if (!TextUtils.isEmpty(ext)) {
            requestParams.put("ext", URLEncoder.encode(ext));
        }
        requestParams.put("sign", sign);
        // desc is URL-encoded with the platform's default charset. The other values go into the
        // URL exactly as they are.
        requestParams.put("desc", URLEncoder.encode(EvdavanPayManager.getInstance().getDescription()));
        return generateGetUrlWithParams(PAYMENT, requestParams);
    }

    /**
     * Builds the forward charge URL for an existing order. Only user, app, token and orderId are
     * signed, with no timestamp. A nonzero channelId is appended after signing, so it is not
     * covered by the signature.
     */
    public static String getOrderForwardUrl(long orderId) {
        HashMap<String, String> requestParams = new HashMap<String, String>(10);
        requestParams.put("userId", "" + EvdavanPayManager.getInstance().getUserId());
        requestParams.put("appId", "" + EvdavanPayManager.getInstance().getAppId());
        requestParams.put("token", EvdavanPayManager.getInstance().getUserToken());

        requestParams.put("orderId", "" + orderId);
        String sign = generateSign(requestParams, true);
        requestParams.put("sign", sign);

        int channelId = EvdavanPayManager.getInstance().getChannelId();
        if (channelId != 0) {
            requestParams.put("channelId", "" + channelId);
        }

        return generateGetUrlWithParams(PAYMENT_FORWARD, requestParams);
    }

    /**
     * Builds the top-up URL. The signature covers user, app, token, time, platform 2, call type
     * and a nonzero channelId.
     */
    public static String getLaohubiTopUpUrl(int callType) {
        HashMap<String, String> requestParams = new HashMap<String, String>(10);
        requestParams.put("userId", "" + EvdavanPayManager.getInstance().getUserId());
        requestParams.put("appId", "" + EvdavanPayManager.getInstance().getAppId());
        requestParams.put("token", EvdavanPayManager.getInstance().getUserToken());
        requestParams.put("t", "" + System.currentTimeMillis() / 1000);
        requestParams.put("platform", "2");
        requestParams.put("callType", "" + callType);
        int channelId = EvdavanPayManager.getInstance().getChannelId();
        if (channelId != 0) {
            requestParams.put("channelId", "" + channelId);
        }

        String sign = generateSign(requestParams, true);
        requestParams.put("sign", sign);

        return generateGetUrlWithParams(PAYMENT_LAOHUBI_TOP_UP, requestParams);
    }

    /**
     * Joins the parameters as "?k=v&k=v" in HashMap iteration order, without encoding anything.
     * For example, {a=1, b=2} becomes "url?a=1&b=2" or "url?b=2&a=1". An empty map returns the URL
     * unchanged.
     */
    private static String generateGetUrlWithParams(String requestUrl, Map<String, String> requestParams) {
        StringBuilder stringBuilder = new StringBuilder(requestUrl);
        Iterator<Map.Entry<String, String>> iterator = requestParams.entrySet().iterator();
        Map.Entry<String, String> entry;
        if(iterator.hasNext()){
            stringBuilder.append("?");
            entry = iterator.next();
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            while(iterator.hasNext()){
                stringBuilder.append("&");
                entry = iterator.next();
                stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Sorts the entries by key using case-sensitive String order and concatenates only their
     * values. It then appends the app key when isUseAppKey is true and returns the MD5 of the
     * result. For example, {userId=7, appId=5, t=100} sorts to appId, t, userId and yields
     * md5("51007" + appKey). Keys are not hashed, so the server must use the same key order.
     */
    public static String generateSign(HashMap<String, String> requestParams, boolean isUseAppKey) {
        List<Map.Entry<String ,String>> infoIds = new ArrayList<Map.Entry<String ,String>>(requestParams.entrySet());
        Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return (o1.getKey().compareTo(o2.getKey()));
            }
        });
        // values are concatenated in key order, then the app key is appended
        StringBuilder signStrings = new StringBuilder("");
        Map.Entry<String, String> entry;
        int i = 0;
        Iterator<Map.Entry<String, String>> iterator = infoIds.iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();
            i++;
            // Logs each entry's position and key as it is appended.
            LogUtil.test("i = " + i);
            LogUtil.test(entry.getKey());
            signStrings.append(entry.getValue());
        }
        if (isUseAppKey) {
            signStrings.append(EvdavanPayManager.getInstance().getAppKey());
        }
        return Md5Util.md5(signStrings.toString());
    }

}
