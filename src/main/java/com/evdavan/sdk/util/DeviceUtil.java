/*
 * Reads device identifiers from the Android telephony, Wi-Fi and settings services and turns each
 * into a normalized string. Each static method fetches its own system service from the given
 * Context, so the methods share no state and can be called in any order. A missing or placeholder
 * value becomes an empty string, a random value, "other" or null, depending on the method.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 设备信息处理工具类
 */
public final class DeviceUtil {

	/**
	 * 获取设备ID
	 */
	public static String getDeviceId(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// Empty values and the all-zero or single "0" placeholders collapse to "", so callers
		// should test for empty rather than null.
		if (TextUtils.isEmpty(imei) || imei.equals("000000000000000") || imei.equals("0")) {
			imei = "";  
		} else {
			imei = imei.toLowerCase();  
		}
		return imei;  
	}
	/**
	 * 获取SubscriberId
	 */
	public static String getSubscriberId(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		// The same placeholder rule as getDeviceId applies to the subscriber id.
		if (TextUtils.isEmpty(imsi) || imsi.equals("000000000000000") || imsi.equals("0")) {
			imsi = "";  
		} else {
			imsi = imsi.toLowerCase();  
		}
		return imsi;  
	}
	/**
	 * 获取MAC
	 */
	public static String getMac(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "";
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		if (TextUtils.isEmpty(mac)) {
			return "";
		}
		// Colons are stripped and letters uppercased, so "aa:bb:cc:dd:ee:ff" becomes
		// "AABBCCDDEEFF". The second empty check catches a value made only of colons.
		mac = mac.replace(":", "");
		if (TextUtils.isEmpty(mac)) {
			return "";
		}
		mac = mac.toUpperCase();
		return mac;
	}
	
	/**
	 * 获取ANDROID_ID，无效时生成随机值
	 */
	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null id, the one listed constant, or any id shorter than 15 characters is replaced by
		// 64 random bits in hex. The value is not stored, so each call in that case returns a
		// different id. toString(16) drops leading zeros, so the result can be shorter than 16
		// characters.
		if (androidId == null || androidId.equals("9774d56d682e549c") || androidId.length() < 15) {
			SecureRandom random = new SecureRandom();
			androidId = new BigInteger(64, random).toString(16);
		}
		return androidId;
	}
	
	public static String getDeviceCarrier(Context context){
		//SIM卡运营商，只考虑这三个
		TelephonyManager tm = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier;
		// Only the listed operator codes map to "cm", "cu" or "ct". Any other code, including an
		// empty one, yields "other".
		if (tm.getSimOperator().equals("46000")
				|| tm.getSimOperator().equals("46002")
				|| tm.getSimOperator().equals("46007")) {//移动
			carrier = "cm";
		} else if (tm.getSimOperator().equals("46001")) {//联通
			carrier = "cu";
		} else if (tm.getSimOperator().equals("46003")) {//电信
			carrier = "ct";
		} else {
			carrier = "other";
		}
		return carrier;
	}
	public static String getPhoneNum(Context context) {
		TelephonyManager tm = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum = tm.getLine1Number();
		// Keeps only the last 11 characters, so "+8612345678901" becomes "12345678901". A shorter
		// or empty number yields null, not "".
		if (!TextUtils.isEmpty(phoneNum) && phoneNum.length() >= 11) {
			phoneNum = phoneNum.substring(phoneNum.length() - 11);
		} else {
			phoneNum = null;
		}
		return phoneNum;
	}


}
