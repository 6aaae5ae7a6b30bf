// Stand-in for the Alipay secure-pay plug-in (billing): it charges nothing and answers "not paid".
package com.evdavan.pay.alipayplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * pay() answers through the caller's handler with a Message of the caller's what, whose obj is the
 * plug-in's result string "resultStatus={code};memo={text};result={text}". The answer is 6001
 * (the user left without paying) unless a test has called setAnswerPaid(true), then 9000 (paid);
 * an empty order is answered 4001 (bad order data).
 */
public class MobileSecurePayer {

	private static final int STATUS_PAID = 9000;
	private static final int STATUS_BAD_ORDER = 4001;
	private static final int STATUS_CANCELLED = 6001;

	private static volatile boolean sAnswerPaid = false;

	/** Test side: whether an order is answered paid. */
	public static void setAnswerPaid(boolean answerPaid) {
		sAnswerPaid = answerPaid;
	}

	/**
	 * Returns false, and sends nothing, when there is no handler to answer to.
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		if (callback == null) {
			return false;
		}
		String answer;
		if (orderInfo == null || orderInfo.trim().length() == 0) {
			answer = result(STATUS_BAD_ORDER, "订单信息错误", "");
		} else if (sAnswerPaid) {
			answer = result(STATUS_PAID, "", "success=\"true\"");
		} else {
			answer = result(STATUS_CANCELLED, "用户中途取消支付", "");
		}
		Message message = callback.obtainMessage(what, answer);
		callback.sendMessage(message);
		return true;
	}

	private static String result(int status, String memo, String result) {
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}
}
