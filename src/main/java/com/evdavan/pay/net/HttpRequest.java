/*
 * Gives the pay module its own HttpRequest type while all the work stays in the sdk class.
 */
package com.evdavan.pay.net;

import android.content.Context;

import java.util.Map;

/**
 * The pay module's name for the sdk HttpRequest; HttpRequest.ParamEncoder is the inherited one.
 */
public class HttpRequest extends com.evdavan.sdk.net.HttpRequest {

    /**
     * @param method 0 GET, 1 POST
     * @param params may be null
     */
    public HttpRequest(Context context, String url, short method, Map<String, String> params) {
        // Passes every argument on unchanged, so method and params keep the parent's meaning.
        super(context, url, method, params);
    }
}
