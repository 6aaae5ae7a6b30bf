/*
 * Gives the pay module its own NetworkUtil name.
 */
package com.evdavan.pay.util;

import android.content.Context;

/**
 * The pay module's name for the sdk NetworkUtil; getInstance gives the one shared instance.
 */
public class NetworkUtil extends com.evdavan.sdk.util.NetworkUtil {

    /**
     * Private, so no code outside this class can create an instance.
     */
    private NetworkUtil(Context context) {
        super(context);
    }
}
