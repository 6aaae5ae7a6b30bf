// Stand-in for the operator SMS pay SDK's PaymentActivity (billing): it charges nothing and answers "not paid".
package com.velvovio.paymentmainactivity_sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Started for result with the pay extras (softcode, keys, company, orderno, money, ...). Finishes at
 * once with a non-zero result code and the extras "result" (0 paid, 1 not paid) and "errorstr".
 * It answers "not paid" unless a test has called setAnswerPaid(true); missing parameters are
 * always answered "not paid".
 */
public class PaymentActivity extends Activity {

	private static final String[] REQUIRED_EXTRAS = { "softcode", "keys", "company", "orderno", "money" };

	private static volatile boolean sAnswerPaid = false;

	/** Test side: whether a complete pay request is answered paid. */
	public static void setAnswerPaid(boolean answerPaid) {
		sAnswerPaid = answerPaid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		String error = checkParams(getIntent().getExtras());
		if (error == null && sAnswerPaid) {
			result.putExtra("result", 0);
			result.putExtra("errorstr", "");
		} else {
			result.putExtra("result", 1);
			result.putExtra("errorstr", error != null ? error : "未支付");
		}
		setResult(RESULT_OK, result);
		finish();
	}

	/** Null when every required parameter is there and the amount is a positive number. */
	private String checkParams(Bundle extras) {
		if (extras == null) {
			return "支付参数错误";
		}
		for (String key : REQUIRED_EXTRAS) {
			if (TextUtils.isEmpty(extras.getCharSequence(key))) {
				return "支付参数错误: " + key;
			}
		}
		try {
			if (Integer.parseInt(extras.getCharSequence("money").toString()) <= 0) {
				return "支付金额错误";
			}
		} catch (NumberFormatException e) {
			return "支付金额错误";
		}
		return null;
	}
}
