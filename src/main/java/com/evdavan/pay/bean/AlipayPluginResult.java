/*
 * Reads an Alipay plug-in answer through the inherited code field.
 */
package com.evdavan.pay.bean;

/**
 * Answer of the Alipay plug-in: resultStatus as the code, memo as the message, result as the
 * result string.
 */
public class AlipayPluginResult extends BaseResult<String> {

    /**
     * Alipay's resultStatus for a paid order.
     */
    private static final int PLUGIN_PAY_SUCCESS = 9000;

    /**
     * True only when the code equals 9000; any other status, including the inherited default of 1,
     * reads as unpaid.
     */
    public boolean isPluginPaySuccess() {
        return getCode() == PLUGIN_PAY_SUCCESS;
    }
}
