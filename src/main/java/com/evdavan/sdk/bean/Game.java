/*
 * Holds one entry of the account's games list, as parsed from the stored JSON.
 */
package com.evdavan.sdk.bean;

/**
 * A game the user has played, from the account's games list.
 */
public class Game {

    private String icon;
    private String name;
    private int appId;
    private int userId;
    private String ip;
    /**
     * Kept as the text the server sends.
     */
    private String createTime;

    /**
     * icon is the only field with a getter; the others are read only through toString.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "Game{" + "icon='" + icon + '\'' + ", name='" + name + '\'' + ", appId=" + appId + ", userId="
                + userId + ", ip='" + ip + '\'' + ", createTime='" + createTime + '\'' + '}';
    }
}
