/*
 * Process-wide static store of the app id, key and channel id. PayManager.init fills it, and
 * checkConfig rebuilds a PayConfig from it when the stored app id is above 0.
 */
package com.evdavan.pay;

/**
 * 支付sdk配置项
 * 
 */
public class PayConfigConstant {

	private static int sAppId;

	private static String sAppKey;

	private static int sChannelId;

	public static int getAppId() {
		return sAppId;
	}

	public static void setAppId(int appId) {
		sAppId = appId;
	}

	public static String getAppKey() {
		return sAppKey;
	}

	public static void setAppKey(String appKey) {
		sAppKey = appKey;
	}

	public static int getChannelId() {
		return sChannelId;
	}

	public static void setChannelId(int channelId) {
		sChannelId = channelId;
	}
}
