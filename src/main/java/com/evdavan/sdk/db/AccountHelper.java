/*
 * Runs the ORMLite queries and updates on the Account table for DatabaseManager, which opens the
 * shared DatabaseHelper, wraps calls in transactions and releases it afterwards. Two short flags
 * per row mark the current login (isCurrentLoginAccount) and the last login (isLastLoginAccount),
 * and platform -1 marks a guest account. Many methods match rows by userId rather than by the id
 * key, so every row with that userId is affected. Updates and deletes return the number of rows
 * changed, and single-row lookups return the first match or null.
 */
package com.evdavan.sdk.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;

import java.sql.SQLException;
import java.util.List;

public class AccountHelper {

	private DatabaseHelper mDatabaseHelper;
	/**
	 * RuntimeExceptionDao wraps the DAO so that create() reports failures as RuntimeException
	 * rather than SQLException; the builders below still declare SQLException.
	 */
	private RuntimeExceptionDao<Account, Integer> mAccountDao;

	public AccountHelper(DatabaseHelper databaseHelper) {
		this.mDatabaseHelper = databaseHelper;
		if (mAccountDao == null) {
			mAccountDao = mDatabaseHelper.getRuntimeExceptionDao(Account.class);
		}
	}

	/**
	 * No ordering is applied, so if several rows carry the flag, which one comes back is left to
	 * the database; null when none do.
	 */
	public Account getCurrentLoginAccount() throws SQLException {
		QueryBuilder<Account, Integer> queryBuilder = mAccountDao.queryBuilder();
		queryBuilder.where().eq("isCurrentLoginAccount", (short) 1);
		return queryBuilder.queryForFirst();
	}

	public int deleteAccount(int userId) throws SQLException {
		DeleteBuilder<Account, Integer> deleteBuilder = mAccountDao.deleteBuilder();
		deleteBuilder.where().eq("userId", userId);
		return deleteBuilder.delete();
	}

	public int createAccount(Account account) {
		return mAccountDao.create(account);
	}

	/**
	 * Clears the current-login flag on every other user that still has it and leaves the given
	 * account's rows untouched. DatabaseManager.saveAccount calls this right after inserting the
	 * account, so the new row is the only one that can keep the flag.
	 */
	public int updateAccountLoginStatus(Account account) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("isCurrentLoginAccount", (short) 0).where().ne("userId", account.getUserId())
				.and().eq("isCurrentLoginAccount", (short) 1);
		return updateBuilder.update();
	}

	public List<Account> getAccountList(Context context) throws SQLException {
		QueryBuilder<Account, Integer> queryBuilder = mAccountDao.queryBuilder();
		// The preference defaults to true, so guest accounts are listed unless the key has been
		// stored as false.
		boolean isTempAccountShow = PreferencesManager.getInstance().getInfoWithoutAccount(context, Constant.KEY_IS_TEMP_ACCOUNT_SHOW, true);
		if (!isTempAccountShow) {
			// platform -1 marks a temporary (guest) account
			queryBuilder.where().ne("platform", (short) -1);
		}
		// Passing false sorts by id in descending order.
		queryBuilder.orderBy("id", false);
		return queryBuilder.query();
	}

	public Account getTempAccount() throws SQLException{
		QueryBuilder<Account, Integer> queryBuilder = mAccountDao.queryBuilder();
		queryBuilder.where().eq("platform", (short) -1);
		return queryBuilder.queryForFirst();
	}
	
	/**
	 * Returns the guest rows of every userId except the given one.
	 * DatabaseManager.deleteTempAccount uses it to remove guest accounts other than the active
	 * one.
	 */
	public List<Account> getTempAccountList(int userId) throws SQLException{
		QueryBuilder<Account, Integer> queryBuilder = mAccountDao.queryBuilder();
		queryBuilder.where().ne("userId", userId).and().eq("platform", (short) -1);
		return queryBuilder.query();
	}
	
	/**
	 * Matches a row that was last logged in but is not current now, and applies the same guest
	 * filter as getAccountList.
	 */
	public Account getLastLoginAccount(Context context) throws SQLException{
		QueryBuilder<Account, Integer> queryBuilder = mAccountDao.queryBuilder();
		Where<Account, Integer> where = queryBuilder.where().eq("isCurrentLoginAccount", (short) 0).and().eq("isLastLoginAccount", (short) 1);
		boolean isTempAccountShow = PreferencesManager.getInstance().getInfoWithoutAccount(context, Constant.KEY_IS_TEMP_ACCOUNT_SHOW, true);
		if (!isTempAccountShow) {
			where.and().ne("platform", (short) -1);
		}
		return queryBuilder.queryForFirst();
	}
	
	/**
	 * Writes the given flag value to all rows of this userId. setAccountLogout passes 0.
	 */
	public int updateAccountLoginStatus(Account account, short status) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("isCurrentLoginAccount", status).where().eq("userId", account.getUserId());
		return updateBuilder.update();
	}
	
	/**
	 * Runs two separate updates so that exactly one userId keeps the last-login flag. The result
	 * counts only the first update, so it is 0 when the user has no row, although every other row
	 * is still cleared.
	 */
	public int setLastLoginAccount(Account account) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("isLastLoginAccount", (short) 1).where().eq("userId", account.getUserId());
		int result = updateBuilder.update();
		UpdateBuilder<Account, Integer> updateBuilderOther = mAccountDao.updateBuilder();
		updateBuilderOther.updateColumnValue("isLastLoginAccount", (short) 0).where().ne("userId", account.getUserId());
		updateBuilderOther.update();
		return result;
	}
	
	/**
	 * Like the setters below, this changes one column on all rows with the userId and returns 0
	 * when no row matches.
	 */
	public int updateNickName(int userId, String nickName) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("nick", nickName).where().eq("userId", userId);
		return updateBuilder.update();
	}
	
	public int updateAvatar(int userId, String avatar) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("avatar", avatar).where().eq("userId", userId);
		return updateBuilder.update();
	}
	
	public int updatePhone(Account account) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("phone", account.getPhone()).where().eq("userId", account.getUserId());
		return updateBuilder.update();
	}
	
	public int updateEmail(Account account) throws SQLException {
		UpdateBuilder<Account, Integer> updateBuilder = mAccountDao.updateBuilder();
		updateBuilder.updateColumnValue("email", account.getEmail()).where().eq("userId", account.getUserId());
		return updateBuilder.update();
	}

}
