package com.evdavan.pay.common;

/**
 * Resource look-ups of the pay module; the same as the sdk's.
 */
public class Constant extends com.evdavan.sdk.common.Constant {
}
