/*
 * Maps one platform account row for ORMLite and carries two extra values, token and bind info,
 * that this table never stores. newAccount copies every field, stored or not, so a copy's own
 * fields can change without touching the original. The current and last login flags are kept as 0
 * or 1 shorts. getGameList parses the stored games JSON each time it is called.
 */
package com.evdavan.sdk.bean;

import android.text.TextUtils;

import com.evdavan.sdk.net.JsonHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * A platform account, stored in the "account" table. The field names are the column names the
 * query builders use. The token is kept in the UserToken table and the bind info only in memory.
 */
@DatabaseTable(tableName = "account")
public class Account {

    /**
     * Row key that ORMLite fills in on insert; it is not the platform user id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The platform's user id, kept separate from the generated row id.
     */
    @DatabaseField
    private int userId;
    /**
     * 账号名
     */
    @DatabaseField
    private String userName;
    /**
     * 昵称
     */
    @DatabaseField
    private String nick;
    /**
     * 头像地址
     */
    @DatabaseField
    private String avatar;
    /**
     * Has a setter but no getter here; only toString reads it.
     */
    @DatabaseField
    private int credit;
    /**
     * The user's games as the JSON array the server sends; see getGameList.
     */
    @DatabaseField
    private String games;
    /**
     * Email and phone together decide isHasBindEmailOrPhone.
     */
    @DatabaseField
    private String email;
    @DatabaseField
    private String phone;
    /**
     * Login source: 0 the platform's own account, -1 a temporary account, others third parties.
     */
    @DatabaseField
    private short platform = 0;
    /**
     * 1 for the account logged in now, else 0.
     */
    @DatabaseField
    private short isCurrentLoginAccount;
    /**
     * 1 for the account that logged out last, else 0.
     */
    @DatabaseField
    private short isLastLoginAccount;
    /**
     * Whether the account is activated for the game. An answer without "isActive" leaves it
     * active.
     */
    @DatabaseField
    private boolean activeState = true;
    /**
     * Whether the account has a password. An answer without "havePwd" leaves it true.
     */
    @DatabaseField
    private boolean hasPwd = true;

    /**
     * Not a database field, so a row read back from the table has no token until one is set again.
     */
    private String token;
    /**
     * Kept only in memory, like token.
     */
    private BindInfo bindInfo;

    /**
     * ORMLite creates row objects through this no-argument constructor.
     */
    public Account() {
    }

    /**
     * Returns a copy of every field of the given account, or null for null.
     */
    public static Account newAccount(Account account) {
        // Null in gives null out, so callers can copy a lookup result without checking it first.
        if (account == null) {
            return null;
        }
        // A plain copy of every field, including id, so the copy keeps the same row id as the
        // original.
        Account copy = new Account();
        copy.id = account.id;
        copy.userId = account.userId;
        copy.userName = account.userName;
        copy.nick = account.nick;
        copy.avatar = account.avatar;
        copy.credit = account.credit;
        copy.games = account.games;
        copy.email = account.email;
        copy.phone = account.phone;
        copy.platform = account.platform;
        copy.isCurrentLoginAccount = account.isCurrentLoginAccount;
        copy.isLastLoginAccount = account.isLastLoginAccount;
        copy.activeState = account.activeState;
        copy.hasPwd = account.hasPwd;
        // Token and bind info are copied too, even though the table does not store them.
        copy.token = account.token;
        // Copies the reference, so the copy and the original share one BindInfo object.
        copy.bindInfo = account.bindInfo;
        return copy;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public void setGames(String games) {
        this.games = games;
    }

    /**
     * Parses the stored games string; null when there is none.
     */
    public ArrayList<Game> getGameList() {
        // Parses the string each time it is called; setGames is the only way to change that
        // string.
        return JsonHelper.getGames(games);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * True when either field holds text: a null email with phone "" gives false, while email "a"
     * gives true.
     */
    public boolean isHasBindEmailOrPhone() {
        return !TextUtils.isEmpty(email) || !TextUtils.isEmpty(phone);
    }

    public short getPlatform() {
        return platform;
    }

    public void setPlatform(short platform) {
        this.platform = platform;
    }

    public void setIsCurrentLoginAccount(short isCurrentLoginAccount) {
        this.isCurrentLoginAccount = isCurrentLoginAccount;
    }

    /**
     * Starts true, so a new account counts as active until it is set otherwise.
     */
    public boolean getActiveState() {
        return activeState;
    }

    public void setActiveState(boolean activeState) {
        this.activeState = activeState;
    }

    public boolean isHasPwd() {
        return hasPwd;
    }

    public void setHasPwd(boolean hasPwd) {
        this.hasPwd = hasPwd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public BindInfo getBindInfo() {
        return bindInfo;
    }

    public void setBindInfo(BindInfo bindInfo) {
        this.bindInfo = bindInfo;
    }

    @Override
    public String toString() {
        // Prints neither games nor token.
        return "Account{" + "id=" + id + ", userId=" + userId + ", userName='" + userName + '\'' + ", nick='"
                + nick + '\'' + ", avatar='" + avatar + '\'' + ", credit=" + credit + ", email='" + email + '\''
                + ", phone='" + phone + '\'' + ", platform=" + platform + ", isCurrentLoginAccount="
                + isCurrentLoginAccount + ", isLastLoginAccount=" + isLastLoginAccount + ", activeState="
                + activeState + ", hasPwd=" + hasPwd + ", bindInfo=" + bindInfo + '}';
    }
}
