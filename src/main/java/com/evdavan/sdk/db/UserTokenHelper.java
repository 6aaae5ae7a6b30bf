/*
 * Reads and writes UserToken rows for DatabaseManager, keyed by the pair userId and appId.
 * getUserToken and updateUserToken get the app id from CorePlatform for the given context, while
 * deleteUserToken expects the caller to pass it. Lookups return the first matching row or null,
 * and update and delete return the number of rows changed.
 */
package com.evdavan.sdk.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.UserToken;

import java.sql.SQLException;

public class UserTokenHelper {

	private DatabaseHelper mDatabaseHelper;
	private RuntimeExceptionDao<UserToken, Integer> mUserTokenDao;

	public UserTokenHelper(DatabaseHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
		if (mUserTokenDao == null) {
			mUserTokenDao = mDatabaseHelper.getRuntimeExceptionDao(UserToken.class);
		}
	}

	/**
	 * The app id filter means a token stored by another app id for the same user is never returned
	 * here.
	 */
	public UserToken getUserToken(Context context, int userId) throws SQLException {
		QueryBuilder<UserToken, Integer> queryBuilder = mUserTokenDao.queryBuilder();
		queryBuilder.where().eq("userId", userId).and().eq("appId", CorePlatform.getInstance().getAppId(context));
		return queryBuilder.queryForFirst();
	}
	
	public int updateUserToken(Context context, int userId, String token) throws SQLException {
		UpdateBuilder<UserToken, Integer> updateBuilder = mUserTokenDao.updateBuilder();
		updateBuilder.updateColumnValue("token", token).where().eq("userId", userId).and()
		.eq("appId", CorePlatform.getInstance().getAppId(context));
		return updateBuilder.update();
	}

	/**
	 * DatabaseManager.deleteAccount passes CorePlatform's app id, so in practice this matches the
	 * same scope as the lookup and update above.
	 */
	public int deleteUserToken(int userId, int appId) throws SQLException {
		DeleteBuilder<UserToken, Integer> deleteBuilder = mUserTokenDao.deleteBuilder();
		deleteBuilder.where().eq("userId", userId).and().eq("appId", appId);
		return deleteBuilder.delete();
	}

	/**
	 * Returns the number of rows inserted. saveAccount treats a result of 0 as failure.
	 */
	public int createUserToken(UserToken userToken) {
		return mUserTokenDao.create(userToken);
	}

}
