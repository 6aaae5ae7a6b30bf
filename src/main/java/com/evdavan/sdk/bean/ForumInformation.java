/*
 * Holds a forum profile parsed from a forum answer. It adds profile fields and a credit list to
 * the inherited code, message and raw content. Times are kept as the text the server sends,
 * without parsing, so display code shows them as they came. Callers check the inherited code
 * before trusting the profile fields.
 */
package com.evdavan.sdk.bean;

import java.util.ArrayList;

/**
 * A user's forum profile: user info and credits.
 */
public class ForumInformation extends ForumResult {

    private String avatar;
    private String lastPublishTime;
    private String lastVisitTime;
    private String onlineTime;
    private String registerTime;
    private String userName;
    /**
     * The user group's name as text.
     */
    private String userGroup;
    /**
     * The total credits first, then each extra credit.
     */
    private ArrayList<Credit> creditList;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLastPublishTime() {
        return lastPublishTime;
    }

    public void setLastPublishTime(String lastPublishTime) {
        this.lastPublishTime = lastPublishTime;
    }

    public String getLastVisitTime() {
        return lastVisitTime;
    }

    public void setLastVisitTime(String lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    public String getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    /**
     * Returns the stored list itself, so changes made through it change this profile.
     */
    public ArrayList<Credit> getCreditList() {
        return creditList;
    }

    public void setCreditList(ArrayList<Credit> creditList) {
        this.creditList = creditList;
    }

    @Override
    public String toString() {
        // Prints only the name, group and credits.
        return "ForumInformation{" + "userName='" + userName + '\'' + ", userGroup='" + userGroup + '\''
                + ", creditList=" + creditList + '}';
    }
}
