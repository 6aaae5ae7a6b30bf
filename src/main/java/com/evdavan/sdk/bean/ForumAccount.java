/*
 * Holds a forum session: member uid and name, a game icon, three forum ids, the cookie with its
 * form hash and the time it was stored, a temp code and version, and a message. Nothing here
 * enforces consistency between fields. isCookieInvalid gives a correct answer only if
 * lastCookieTime was set when the cookie was stored.
 */
package com.evdavan.sdk.bean;

/**
 * The forum account: a plain holder for forum login state; only isCookieInvalid has logic.
 */
public class ForumAccount {

    private String memberUid;
    private String memberUserName;
    private String gameIcon;
    private int fId;
    private int appFid;
    private int customerFid;
    private String cookie;
    private String formHash;
    private long lastCookieTime;
    private String tempCode;
    private int tempVersion;
    private String msg;

    /**
     * Whether the cookie is invalid.
     * 
     * @return Whether cookie is invalid.
     */
    public boolean isCookieInvalid() {
        // The limit is 24*60*60*1000 = 86,400,000 ms, one day. The test is strict, so a cookie
        // stored exactly one day ago still counts as valid. A lastCookieTime that was never set
        // stays 0, so the difference is the whole epoch time and the cookie is invalid.
        return (System.currentTimeMillis() - lastCookieTime) > 24 * 60 * 60 * 1000L;
    }

    public long getLastCookieTime() {
        return lastCookieTime;
    }

    /**
     * Must be epoch milliseconds, the same base as System.currentTimeMillis(). A time in seconds
     * would look decades old and would always read as invalid.
     */
    public void setLastCookieTime(long lastCookieTime) {
        this.lastCookieTime = lastCookieTime;
    }

    public String getFormHash() {
        return formHash;
    }

    public void setFormHash(String formHash) {

        this.formHash = formHash;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {

        this.cookie = cookie;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public void setMemberUid(String memberUid) {
        this.memberUid = memberUid;
    }

    public String getMemberUserName() {
        return memberUserName;
    }

    public void setMemberUserName(String memberUserName) {
        this.memberUserName = memberUserName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    /**
     * The getter and setter names keep the field's lower-case f: getfId and setfId.
     */
    public int getfId() {
        return fId;
    }

    public void setfId(int fId) {
        this.fId = fId;
    }

    public int getAppFid() {
        return appFid;
    }

    public void setAppFid(int appFid) {
        this.appFid = appFid;
    }

    public int getCustomerFid() {
        return customerFid;
    }

    public void setCustomerFid(int customerFid) {
        this.customerFid = customerFid;
    }

    public String getTempCode() {
        return tempCode;
    }

    public void setTempCode(String tempCode) {
        this.tempCode = tempCode;
    }

    public int getTempVersion() {
        return tempVersion;
    }

    public void setTempVersion(int tempVersion) {
        this.tempVersion = tempVersion;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // The cookie and form hash are printed in full, along with every other field.
        return "ForumAccount{" + "memberUid='" + memberUid + '\'' + ", memberUserName='" + memberUserName + '\''
        		+ ", gameIcon='" + gameIcon + '\'' + ", fId=" + fId + ", appFid=" + appFid 
                + ", customerFid=" + customerFid + ", cookie='" + cookie + '\'' + ", formHash='" + formHash + '\'' 
                + ", lastCookieTime=" + lastCookieTime + ", tempCode='" + tempCode + '\'' + ", tempVersion=" + tempVersion 
                + ", msg='" + msg + '\'' + '}';
    }
}
