/*
 * Holds the pay module's settings as plain fields that are set one by one before use: app id, key
 * and channel, a screen orientation code, a full screen flag and a debug log flag. The orientation
 * starts as SCREEN_ORIENTATION_NO_SETTING and full screen starts true, so a config that only sets
 * the app fields keeps both defaults.
 */
package com.evdavan.pay;

/**
 * 支付sdk配置: app info, screen orientation, full screen and debug log flags.
 */
public class PayConfig {

	private int appId;
	private String appKey;
	private int channelId;
	/**
	 * One of PayManager.SCREEN_ORIENTATION_*.
	 */
	private int screenOrientation = PayManager.SCREEN_ORIENTATION_NO_SETTING;
	/**
	 * Full screen unless told otherwise, as PayManager assumes when it has no config.
	 */
	private boolean isFullScreen = true;
	/**
	 * Has a setter but no getter here, so toString is the only reader shown.
	 */
	private boolean isDebugLog;

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getScreenOrientation() {
		return screenOrientation;
	}

	public void setScreenOrientation(int screenOrientation) {
		this.screenOrientation = screenOrientation;
	}

	public boolean isFullScreen() {
		return isFullScreen;
	}

	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}

	public void setDebugLog(boolean isDebugLog) {
		this.isDebugLog = isDebugLog;
	}

	@Override
	public String toString() {
		// Leaves out appKey, so logging the config prints every field except the key.
		return "PayConfig{" + "appId=" + appId + ", channelId=" + channelId + ", screenOrientation="
				+ screenOrientation + ", isFullScreen=" + isFullScreen + ", isDebugLog=" + isDebugLog + '}';
	}
}
