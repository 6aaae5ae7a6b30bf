/*
 * Holds the order id returned by the order request, on top of the code and message.
 */
package com.evdavan.pay.bean;

/**
 * Answer of the order request: {"code":0,"msg":"","orderId":N}.
 */
public class OrderResult extends BaseResult<Object> {

    /**
     * Stays 0 until something sets it.
     */
    private long orderId;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        // Prints the code, message and order id, but not the inherited count or result.
        return "OrderResult{" + "code=" + getCode() + ", msg='" + getMsg() + '\'' + ", orderId=" + orderId + '}';
    }
}
