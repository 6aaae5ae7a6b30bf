/*
 * Maps one stored token to an OrmLite row of the user_token table: a generated key, the user id,
 * the app id and the token string. DatabaseHelper creates and drops this table along with Account.
 */
package com.evdavan.sdk.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's token for one app, stored in the "user_token" table; a row is found by userId and
 * appId.
 */
@DatabaseTable(tableName = "user_token")
public class UserToken {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int appId;
    @DatabaseField
    private String token;

    /**
     * OrmLite builds rows through this no-argument constructor.
     */
    public UserToken() {
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // The token itself is left out of this text, so logging the object does not print it.
        return "UserToken{" + "id=" + id + ", userId=" + userId + ", appId=" + appId + '}';
    }
}
