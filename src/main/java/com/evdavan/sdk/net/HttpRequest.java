/*
 * Holds everything needed to send one request: callers build it and set options, and
 * HttpConnection reads them back through the package-private getters. The parameters become text
 * only when getEncodedParams is called, using the encoder the caller set. A request with no
 * encoder therefore sends no parameters at all, even when the map has entries.
 */
package com.evdavan.sdk.net;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request for HttpConnection: URL, method (0 GET, 1 POST), parameters, headers, the
 * encoder that turns the parameters into a query string or form body, and timeouts.
 */
public class HttpRequest {

    /**
     * Only this value means POST, because isPost compares against it alone; a method of 0, 2 or
     * any other short is treated as GET.
     */
    static final short METHOD_POST = 1;

    /**
     * A request keeps these values, 10000 ms to connect and 20000 ms to read, unless the setters
     * change them.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 20000;

    /**
     * Encodes the parameters as "key=value&..."; may return null for null parameters.
     */
    public interface ParamEncoder {
        String encodeParams(Map<String, String> params);
    }

    private final String mUrl;
    private final short mMethod;
    private final Map<String, String> mParams;
    /**
     * The caller's own map is stored, not a copy, so entries added to it after setHeaderParams
     * still show in getHeaderParams.
     */
    private HashMap<String, String> mHeaderParams;
    private ParamEncoder mParamEncoder;
    private int mConnectTimeOut = DEFAULT_CONNECT_TIMEOUT;
    private int mReadTimeOut = DEFAULT_READ_TIMEOUT;

    /**
     * The context is not needed by the connection; it is taken for the callers' convenience.
     *
     * @param method 0 GET, 1 POST
     * @param params may be null
     */
    public HttpRequest(Context context, String url, short method, Map<String, String> params) {
        mUrl = url;
        mMethod = method;
        // The map is kept by reference, so it is encoded as it stands when getEncodedParams runs,
        // not as it was when the request was built.
        mParams = params;
    }

    /**
     * Request headers, e.g. "Host" and "Cookie".
     */
    public void setHeaderParams(HashMap<String, String> headerParams) {
        mHeaderParams = headerParams;
    }

    public void setParamEncoder(ParamEncoder paramEncoder) {
        mParamEncoder = paramEncoder;
    }

    /** In milliseconds. */
    public void setConnectTimeOut(int connectTimeOut) {
        mConnectTimeOut = connectTimeOut;
    }

    /** In milliseconds. */
    public void setReadTimeOut(int readTimeOut) {
        mReadTimeOut = readTimeOut;
    }

    String getUrl() {
        return mUrl;
    }

    boolean isPost() {
        return mMethod == METHOD_POST;
    }

    Map<String, String> getHeaderParams() {
        return mHeaderParams;
    }

    int getConnectTimeOut() {
        return mConnectTimeOut;
    }

    int getReadTimeOut() {
        return mReadTimeOut;
    }

    /**
     * The parameters as encoded by the encoder; null when there is no encoder or nothing to send.
     */
    String getEncodedParams() {
        if (mParamEncoder == null || mParams == null) {
            return null;
        }
        // The encoder runs again on every call, so two calls encode the map twice.
        String encoded = mParamEncoder.encodeParams(mParams);
        // An empty result is turned into null so readers test only for null; for example, an
        // encoder that returns "" for an empty map yields null.
        return encoded == null || encoded.length() == 0 ? null : encoded;
    }
}
