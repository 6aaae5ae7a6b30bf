/*
 * Plain mutable holder for the app, device and network values that PlatformLog gathers and passes
 * to Downloader with each operation or error upload; it does no checking, and PlatformLog keeps
 * one instance that it updates in place.
 */
package com.evdavan.sdk.log;

public class LogParams {

    /**
     * Set to null by PlatformLog whenever the network is neither Wi-Fi nor mobile, so readers must
     * allow for a missing address.
     */
    private String ip;
    private String appVersion;
    private String deviceId;
    private String subscriberId;
    private String mac;
    /**
     * PlatformLog fills this from DeviceUtil.getAndroidId.
     */
    private String extid;
    private String deviceModel;
    private String deviceSys;
    private String deviceCarrier;
    /**
     * Primitive, so it reads 0 until set; PlatformLog also sets 0 explicitly.
     */
    private int breakout;
    /**
     * Holds the screen size as width, "X", height in pixels, e.g. "1080X1920".
     */
    private String ppi;
    private String network;
    /**
     * Keeps its last value when DeviceUtil later returns no number.
     */
    private String phoneNum;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getExtid() {
        return extid;
    }

    public void setExtid(String extid) {
        this.extid = extid;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceSys() {
        return deviceSys;
    }

    public void setDeviceSys(String deviceSys) {
        this.deviceSys = deviceSys;
    }

    public String getDeviceCarrier() {
        return deviceCarrier;
    }

    public void setDeviceCarrier(String deviceCarrier) {
        this.deviceCarrier = deviceCarrier;
    }

    public int getBreakout() {
        return breakout;
    }

    public void setBreakout(int breakout) {
        this.breakout = breakout;
    }

    public String getPPI() {
        return ppi;
    }

    public void setPPI(String ppi) {
        this.ppi = ppi;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

}
