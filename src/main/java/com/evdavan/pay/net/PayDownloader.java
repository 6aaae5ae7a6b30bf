/*
 * Runs the payment network calls and parses their responses. Each call gathers ids, token and app
 * key from the EvdavanPayManager singleton, signs them with a timestamp, and sends the request
 * through one shared HttpConnection. It returns the parsed bean, or null when the body is empty.
 * The order call sends GET with all parameters already in the URL, while the record calls send
 * POST with a form body encoded by encodeParame.
 */
package com.evdavan.pay.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.OrderResult;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.pay.util.Md5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PayDownloader {
    private Context mContext;
    private HttpConnection mHttpConnection;

    public PayDownloader(Context context) {
        // Keeps only the application context.
        mContext = context.getApplicationContext();
        mHttpConnection = new HttpConnection();
    }

    /**
     * The URL already holds every parameter, so the request is sent with a null parameter map.
     */
    public OrderResult getOrderResult(int callType) {
        String orderUrl = PayDownloadParams.getOrderUrl(callType);
        String resultString = getGetResultContent(orderUrl, null);
        return PayJsonHelper.getOrderResult(resultString);
    }

    public BaseResult<ArrayList<PayRecord>> getPayRecordByPage(int page) {
        // Defaults to 10 records per page.
        int pageSize = 10;
        return getPayRecordByPage(page, pageSize);
    }

    public BaseResult<ArrayList<PayRecord>> getPayRecordByPage(int page, int pageSize) {
        // The timestamp is computed once, so the signature and the "t" parameter always carry the
        // same value.
        long currentTime = System.currentTimeMillis() / 1000;
        String sign = getSign(EvdavanPayManager.getInstance().getUserId(), EvdavanPayManager.getInstance().getAppId(), EvdavanPayManager.getInstance().getUserToken(), currentTime, EvdavanPayManager.getInstance().getAppKey());
        HashMap<String, String> requestParams = generateCommonParams(currentTime, sign);
        requestParams.put(PayDownloadParams.REQUEST_PARAM_ACCESS_TOKEN, EvdavanPayManager.getInstance().getUserToken());
        requestParams.put(PayDownloadParams.REQUEST_PARAM_USERID, Long.toString(EvdavanPayManager.getInstance().getUserId()));
        requestParams.put(PayDownloadParams.REQUEST_PARAM_PAGE, "" + page);
        requestParams.put(PayDownloadParams.REQUEST_PARAM_PAGE_SIZE, "" + pageSize);

        String resultString = getPostResultContent(PayDownloadParams.PAY_RECORD_BY_PAGE, requestParams);
        // An empty or null body gives null instead of a bean. Otherwise Gson maps only the @Expose
        // fields of PayRecord.
        return TextUtils.isEmpty(resultString) ?
                null :
                PayJsonHelper.getResultBean(resultString, new TypeToken<BaseResult<ArrayList<PayRecord>>>(){});
    }

    /**
     * Same as the paged call, minus the page fields, against the unpaged record endpoint.
     */
    public BaseResult<ArrayList<PayRecord>> getPayRecord() {
        long currentTime = System.currentTimeMillis() / 1000;
        String sign = getSign(EvdavanPayManager.getInstance().getUserId(), EvdavanPayManager.getInstance().getAppId(), EvdavanPayManager.getInstance().getUserToken(), currentTime, EvdavanPayManager.getInstance().getAppKey());
        HashMap<String, String> requestParams = generateCommonParams(currentTime, sign);
        requestParams.put(PayDownloadParams.REQUEST_PARAM_ACCESS_TOKEN, EvdavanPayManager.getInstance().getUserToken());
        requestParams.put(PayDownloadParams.REQUEST_PARAM_USERID, Long.toString(EvdavanPayManager.getInstance().getUserId()));

        String resultString = getPostResultContent(PayDownloadParams.PAY_RECORD, requestParams);
        return TextUtils.isEmpty(resultString) ?
                null :
                PayJsonHelper.getResultBean(resultString, new TypeToken<BaseResult<ArrayList<PayRecord>>>(){});
    }

    /**
     * Hashes the five values joined with no separator. For example, userId 7, appId 5, token
     * "abc", time 100 and key K give md5("75abc100K"). Page and page size are not covered.
     */
    protected String getSign(long userId, int appId, String token, long currentTime, String appKey) {
        return Md5Util.md5(String.format("%d%d%s%d%s", userId, appId, token, currentTime, appKey));
    }

    /**
     * The channel id is always sent here, even when it is 0.
     */
    protected HashMap<String, String> generateCommonParams(long currentTime, String sign) {
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put(PayDownloadParams.REQUEST_PARAM_T, Long.toString(currentTime));
        requestParams.put(PayDownloadParams.REQUEST_PARAM_APPID, Integer.toString(EvdavanPayManager.getInstance().getAppId()));
        requestParams.put(PayDownloadParams.REQUEST_PARAM_CHANNELID, Integer.toString(EvdavanPayManager.getInstance().getChannelId()));
        requestParams.put(PayDownloadParams.REQUEST_PARAM_SIGN, sign);
        return requestParams;
    }

    /**
     * Uses method code 1 and the default timeouts.
     */
    protected String getPostResultContent(String url, HashMap<String, String> params) {
        return getResultContent(url, params, -1, -1, "UTF-8", (short) 1);
    }

    private String getResultContent(String url, final HashMap<String, String> params,
                                    int connectTimeout, int readTimeout, final String encode, short method) {
        HttpRequest request = new HttpRequest(mContext, url, method, params);
        HashMap<String, String> headerParams = new HashMap<String, String>();

        // Requests sent to certain literal hosts get an explicit Host header.
        if (url.contains("203.0.113.57")) {
            headerParams.put("Host", "user.example");
        }
        if (url.contains("203.0.113.30")) {
            headerParams.put("Host", "user.example");
        }

        request.setHeaderParams(headerParams);
        // The body is encoded with the charset passed in. If that charset is unsupported, the
        // stack trace is printed and an empty string is sent.
        request.setParamEncoder(new HttpRequest.ParamEncoder() {
            @Override
            public String encodeParams(Map<String, String> params) {
                String result = "";
                try {
                    result = encodeParame(params, encode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
        // Passing -1 leaves the request's own default timeout in place.
        if (connectTimeout > -1) {
            request.setConnectTimeOut(connectTimeout);
        }
        if (readTimeout > -1) {
            request.setReadTimeOut(readTimeout);
        }
        return mHttpConnection.getContent(request);
    }

    /**
     * Uses method code 0. The option map is still handed to the request and its encoder.
     */
    protected String getGetResultContent(String url, final HashMap<String, String> option) {
        return getResultContent(url, option, -1, -1, "UTF-8", (short) 0);
    }

    /**
     * Builds "k=v&k=v" with URL-encoded values, in HashMap order, and skips null or empty values.
     * For example, {a="x y", b=""} gives "a=x+y". A null map returns null, and a map with nothing
     * to send returns "".
     */
    private String encodeParame(Map<String, String> option, String encode) throws UnsupportedEncodingException {
        if (option == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(encode)) {
            encode = "UTF-8";
        }
        for (String key : option.keySet()) {
            String value = option.get(key);
            if (!TextUtils.isEmpty(value)) {
                builder.append(key).append("=").append(URLEncoder.encode(value, encode)).append("&");
            }
        }
        // Drops the trailing "&" left by the loop.
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

}
