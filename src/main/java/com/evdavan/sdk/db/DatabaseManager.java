/*
 * Gives the SDK one process-wide entry point for stored accounts and their tokens, combining
 * AccountHelper and UserTokenHelper behind methods that log SQLException and return null or false.
 * Each public method opens the database through registerDB and releases it in finally through
 * closeDB. A reference count lets nested calls, such as saveAccount or deleteTempAccount calling
 * deleteAccount, share one open helper. Multi-step changes run inside an Android SQLite
 * transaction, and any return before setTransactionSuccessful makes endTransaction roll the work
 * back.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserToken;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {

	private static final String TAG = "DatabaseManager";

	private static DatabaseManager INSTANCE = null;
	private static Context CONTEXT = null;
	private DatabaseHelper mDatabaseHelper = null;
	private SQLiteDatabase mSQLiteDatabase = null;
	private AccountHelper mAccountHelper = null;
	private UserTokenHelper mUserTokenHelper = null;
	/**
	 * Number of registerDB calls not yet matched by closeDB. Example: saveAccount's registerDB
	 * makes 1, its nested deleteAccount raises it to 2, and that call's closeDB brings it back to
	 * 1, so the helper stays open.
	 */
	private int mReference;

	/**
	 * Each call replaces CONTEXT with the caller's application context, so an Activity is never
	 * held by the static field.
	 */
	public synchronized static DatabaseManager getInstance(Context context) {
		CONTEXT = context.getApplicationContext();
		if (INSTANCE == null) {
			INSTANCE = new DatabaseManager();
		}
		return INSTANCE;
	}

	/**
	 * Only the first registration obtains the helper from OpenHelperManager and builds the table
	 * helpers on it. After closeDB releases it, the next call builds them again.
	 */
	private synchronized void registerDB() throws SQLException {
		mReference += 1;
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(CONTEXT, DatabaseHelper.class);
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
			mAccountHelper = new AccountHelper(mDatabaseHelper);
			mUserTokenHelper = new UserTokenHelper(mDatabaseHelper);
		}
	}

	/**
	 * Returns an account only when it also has a token row for the current app id, and copies that
	 * token onto the account. A missing token returns null and rolls back.
	 */
	public synchronized Account getCurrentLoginAccount() {
		Account account = null;
		try {
			registerDB();
			mSQLiteDatabase.beginTransaction();
			account = mAccountHelper.getCurrentLoginAccount();
			if (account == null)
				return null;
			UserToken userToken = mUserTokenHelper.getUserToken(CONTEXT, account.getUserId());
			if (userToken == null)
				return null;
			account.setToken(userToken.getToken());
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "error when getCurrentLoginAccount : " + e.getMessage());
			account = null;
		} finally {
			if(null != mSQLiteDatabase){
				mSQLiteDatabase.endTransaction();
			}
			closeDB();
		}
		return account;
	}

	/**
	 * Blanks the stored token for this user under the current app id and reports whether any row
	 * changed.
	 */
	public boolean setTokenError(Account account) {
		boolean success = false;
		try {
			registerDB();
			success = mUserTokenHelper.updateUserToken(CONTEXT, account.getUserId(), "") > 0;
		} catch (SQLException e) {
			Log.e(TAG, "error when setTokenError : " + e.getMessage());
		} finally {
			closeDB();
		}
		return success;
	}

	/**
	 * Builds a token row for the current app id from the account's token and userId before storing
	 * both.
	 */
	public boolean updateAccount(Account account) {
		UserToken userToken = new UserToken();
		userToken.setAppId(CorePlatform.getInstance().getAppId(CONTEXT));
		userToken.setToken(account.getToken());
		userToken.setUserId(account.getUserId());
		return saveAccount(account, userToken);
	}

	private boolean saveAccount(Account account, UserToken userToken) {
		boolean success = true;
		try {
			registerDB();
			// deleteAccount opens and commits its own transaction before this one begins, so old
			// rows are gone even if the inserts below fail. Its false result for a user with no
			// prior row is ignored.
			deleteAccount(account.getUserId());
			mSQLiteDatabase.beginTransaction();
			// success starts true and is ANDed with each insert, so one zero count returns false
			// and rolls back both inserts.
			success &= mAccountHelper.createAccount(account) > 0;
			success &= mUserTokenHelper.createUserToken(userToken) > 0;
			if (!success)
				return false;
			mAccountHelper.updateAccountLoginStatus(account);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "error when updateAccount : " + e.getMessage());
			success = false;
		} finally {
			if(null != mSQLiteDatabase){
				mSQLiteDatabase.endTransaction();
			}
			closeDB();
		}
		return success;
	}

	/**
	 * A userId with no account row returns false and rolls back. The token is deleted only for the
	 * current app id, so tokens stored under other app ids remain.
	 */
	public boolean deleteAccount(int userId) {
		boolean success = true;
		try {
			registerDB();
			mSQLiteDatabase.beginTransaction();
			success &= mAccountHelper.deleteAccount(userId) > 0;
			if(!success) return false;
			mUserTokenHelper.deleteUserToken(userId, CorePlatform.getInstance().getAppId(CONTEXT));
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "error when deleteAccount : " + e.getMessage());
			success = false;
		} finally {
			if(null != mSQLiteDatabase){
				mSQLiteDatabase.endTransaction();
			}
			closeDB();
		}
		return success;
	}

	/**
	 * Returns null on a SQLException and otherwise the possibly empty list from AccountHelper.
	 */
	public synchronized List<Account> getAccountList() {
		try {
			registerDB();
			return mAccountHelper.getAccountList(CONTEXT);
		} catch (SQLException e) {
			Log.e(TAG, "error when getAccountList : " + e.getMessage());
			return null;
		} finally {
			closeDB();
		}
	}

	public Account getTempAccount() {
		try {
			registerDB();
			return mAccountHelper.getTempAccount();
		} catch (SQLException e) {
			Log.e(TAG, "error when getTempAccount : " + e.getMessage());
			return null;
		} finally {
			closeDB();
		}
	}

	/**
	 * Each guest account is removed through deleteAccount, which commits separately. One failure
	 * makes the result false, but the other deletions stay in effect.
	 */
	public boolean deleteTempAccount(int userId) {
		boolean success = true;
		try {
			registerDB();
			List<Account> list = mAccountHelper.getTempAccountList(userId);
			for (Account account : list) {
				success &= deleteAccount(account.getUserId());
			}
		} catch (SQLException e) {
			Log.e(TAG, "error when deleteTempAccount : " + e.getMessage());
			return false;
		} finally {
			closeDB();
		}
		return success;
	}

	/**
	 * Works like getCurrentLoginAccount but looks up the last logged-in, non-current account. It
	 * needs a token row for the current app id and returns null without one.
	 */
	public Account getLastLoginAccount() {
		Account account = null;
		try {
			registerDB();
			mSQLiteDatabase.beginTransaction();
			account = mAccountHelper.getLastLoginAccount(CONTEXT);
			if (account == null)
				return null;
			UserToken userToken = mUserTokenHelper.getUserToken(CONTEXT, account.getUserId());
			if (userToken == null)
				return null;
			account.setToken(userToken.getToken());
		} catch (SQLException e) {
			Log.e(TAG, "error when getLastLoginAccount : " + e.getMessage());
			account = null;
		} finally {
			if(null != mSQLiteDatabase){
				mSQLiteDatabase.endTransaction();
			}
			closeDB();
		}
		return account;
	}

	/**
	 * A null account returns false without opening the database. The last-login flag moves to this
	 * user only if clearing its current-login flag changed at least one row.
	 */
	public boolean setAccountLogout(Account account) {
		boolean success = true;
		if (account == null)
			return false;
		try {
			registerDB();
			mSQLiteDatabase.beginTransaction();
			success = mAccountHelper.updateAccountLoginStatus(account, (short) 0) > 0;
			if (success)
				mAccountHelper.setLastLoginAccount(account);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "error when setAccountLogout : " + e.getMessage());
			return false;
		} finally {
			if(null != mSQLiteDatabase){
				mSQLiteDatabase.endTransaction();
			}
			closeDB();
		}
		return success;

	}

	/**
	 * The helper is released only when the count falls to zero. The table helpers are left in
	 * place and are rebuilt on the next registerDB because mDatabaseHelper is null then.
	 */
	private synchronized void closeDB() {
		if (--mReference <= 0 && mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mSQLiteDatabase = null;
			mDatabaseHelper = null;
		}
	}

	public boolean updateNickName(int userId, String nickName) {
		boolean success = false;
		try {
			registerDB();
			success = mAccountHelper.updateNickName(userId, nickName) > 0;
		} catch (SQLException e) {
			Log.e(TAG, "error when updateNickName : " + e.getMessage());
		} finally {
			closeDB();
		}
		return success;
	}

	public boolean updateAvatar(int userId, String avatar) {
		boolean success = false;
		try {
			registerDB();
			success = mAccountHelper.updateAvatar(userId, avatar) > 0;
		} catch (SQLException e) {
			Log.e(TAG, "error when updateAvatar : " + e.getMessage());
		} finally {
			closeDB();
		}
		return success;
	}
	
	public boolean updatePhone(Account account) {
		boolean success = false;
		try {
			registerDB();
			success = mAccountHelper.updatePhone(account) > 0;
		} catch (SQLException e) {
			Log.e(TAG, "error when updatePhone : " + e.getMessage());
		} finally {
			closeDB();
		}
		return success;
	}
	
	public boolean updateEmail(Account account) {
		boolean success = false;
		try {
			registerDB();
			success = mAccountHelper.updateEmail(account) > 0;
		} catch (SQLException e) {
			Log.e(TAG, "error when updateEmail : " + e.getMessage());
		} finally {
			closeDB();
		}
		return success;
	}
	
	/**
	 * Returns null both when no token row exists for the current app id and on error.
	 */
	public String getToken(int userId) {
		try {
			registerDB();
			UserToken userToken = mUserTokenHelper.getUserToken(CONTEXT, userId);
			if(userToken == null) return null;
			return userToken.getToken();
		} catch (SQLException e) {
			Log.e(TAG, "error when getToken : " + e.getMessage());
		} finally {
			closeDB();
		}
		return null;
	}

}
