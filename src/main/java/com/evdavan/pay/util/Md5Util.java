package com.evdavan.pay.util;

/**
 * The pay module's name for the sdk Md5Util.
 */
public class Md5Util extends com.evdavan.sdk.util.Md5Util {
}
