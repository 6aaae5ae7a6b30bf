/*
 * Holds the app id, key and channel id as one value that the platform code passes around.
 */
package com.evdavan.sdk.bean;

/**
 * The game's app id, app key and channel id given to initSDK.
 */
public class AppInfo {

    private int appId;
    private String appKey;
    private int channelId;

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

    @Override
    public String toString() {
        // Leaves out the app key.
        return "AppInfo{" + "appId=" + appId + ", channelId=" + channelId + '}';
    }
}
