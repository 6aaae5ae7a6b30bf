package com.evdavan.pay;

/**
 * 回调给调用者的结果值
 * 
 */
public class ResponseCode {

	/**
	 * 支付请求成功
	 */
	public static final int ORDER_SUCCESS = 0;
	/**
	 * 支付请求失败
	 */
	public static final int ORDER_FAIL = ORDER_SUCCESS + 1;
	/**
	 * 支付成功
	 */
	public static final int ORDER_PAY_SUCCESS = ORDER_FAIL + 1;
	/**
	 * 支付请求成功，但因某些原因支付失败
	 */
	public static final int ORDER_PAY_FAIL = ORDER_PAY_SUCCESS + 1;
}
