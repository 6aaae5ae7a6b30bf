package com.evdavan.pay.util;

/**
 * The pay module's name for the sdk LogUtil; both share one debug switch.
 */
public class LogUtil extends com.evdavan.sdk.util.LogUtil {
}
