/*
 * Handles SMS broadcasts: it rebuilds each message part from the intent's PDUs and passes any
 * verification code it finds to the listener given at construction. Because the only constructor
 * takes one argument, it must be registered at run time, not in the manifest. Each part is checked
 * alone, so the listener may fire once per matching part.
 */
package com.evdavan.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 短信接收器。
 */
public class SMSReceiver extends BroadcastReceiver {
	private OnAuthCodeListener mOnAuthCodeListener;
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	public SMSReceiver(OnAuthCodeListener onAuthCodeListener) {
		mOnAuthCodeListener = onAuthCodeListener;
	}

	/**
	 * 由系统调用，当系统收到新信息时，调用此方法。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
			SmsMessage[] messages = getMessagesFromIntent(intent);
			if (messages != null) {
				handleMessage(messages);
			}
		}
	}

	/**
	 * 从系统获取新的信息。
	 */
	public final SmsMessage[] getMessagesFromIntent(Intent intent) {
		SmsMessage retMsgs[] = null;
		// Each PDU is a byte array; a missing or empty pdus extra gives null, which onReceive
		// skips.
		Object pdus[] = (Object[]) intent.getExtras().get("pdus");
		if (pdus == null || pdus.length <= 0) {
			return retMsgs;
		}
		retMsgs = new SmsMessage[pdus.length];
		for (int n = 0; n < pdus.length; n++) {
			byte[] byteData = (byte[]) pdus[n];
			retMsgs[n] = SmsMessage.createFromPdu(byteData);
		}
		return retMsgs;
	}

	public void handleMessage(SmsMessage[] messages) {
		for (int i = 0; i < messages.length; i++) {
			SmsMessage sms = messages[i];
			String messageBody = sms.getMessageBody();
			String code = getAuthCode(messageBody);
			if (!TextUtils.isEmpty(code) && mOnAuthCodeListener != null) {
				mOnAuthCodeListener.getAuthCode(code);
			}
		}
	}

	public static String getAuthCode(String messageBody) {
		// Whole-body match: six digits, a full-width opening parenthesis, a fixed word, then
		// anything without a line break; a match returns those six digits, anything else returns
		// null.
		final String regex = "^\\d{6}\\（老虎.*$";
		Pattern pattern = Pattern.compile(regex);
		boolean isMatch = pattern.matcher(messageBody).matches();
		String authCode = null;
		if (isMatch) {
			authCode = messageBody.substring(0, 6);
		}
		return authCode;
	}

	public interface OnAuthCodeListener {
		void getAuthCode(String authCode);
	}
}
