package com.evdavan.pay.util;

/**
 * The pay module's name for the sdk LayoutUtil.
 */
public class LayoutUtil extends com.evdavan.sdk.util.LayoutUtil {
}
