/*
 * Holds the settings that configure the carrier's payment SDK. The values are set through setters,
 * and the class has no logic beyond storing and printing them.
 */
package com.evdavan.pay.bean;

/**
 * 联通支付SDK参数
 */
public class UnicomPayParams {
    /**
     * A fixed channel identifier. It is not one of the configurable fields and is not included in
     * toString.
     */
    public final static String UNICOM_CHANNEL_ID = "U001";

    private String softCode;            //软件识别号
    private String keys;                //游戏标识
    private String company;             //公司名称
    private String gameName;            //游戏名称

    public String getSoftCode() {
        return softCode;
    }

    public void setSoftCode(String softCode) {
        this.softCode = softCode;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    @Override
    public String toString() {
        return "UnicomPayParams{" +
                "softCode='" + softCode + '\'' +
                ", keys='" + keys + '\'' +
                ", company='" + company + '\'' +
                ", gameName='" + gameName + '\'' +
                '}';
    }
}
