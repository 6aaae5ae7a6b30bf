/*
 * Opens the SDK's SQLite database through OrmLite and keeps its two tables, Account and UserToken.
 * A fresh database gets both tables in onCreate. A version raised in DatabaseConfigUtil makes
 * onUpgrade drop both tables and call onCreate again. Schema errors surface as RuntimeExceptions.
 */
package com.evdavan.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserToken;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * OrmLite helper for the SDK database. OpenHelperManager builds it through the public
 * (Context) constructor. The file lies under DatabaseConfigUtil.DATABASE_PATH once that is set,
 * else in the app's database directory.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	public DatabaseHelper(Context context) {
		// The null is the cursor factory, so the default one is used; a stored version lower than
		// the one passed here triggers onUpgrade.
		super(context, getDatabaseName(DatabaseConfigUtil.DATABASE_PATH), null,
				DatabaseConfigUtil.DATABASE_VERSION);
	}

	/**
	 * The path ends with a separator (FileManager.getFileDir), so the name is appended as is.
	 */
	private static String getDatabaseName(String path) {
		// A null or empty path gives the bare name, which SQLiteOpenHelper resolves inside the
		// app's database directory.
		if (TextUtils.isEmpty(path)) {
			return DatabaseConfigUtil.DATABASE_NAME;
		}
		return path + DatabaseConfigUtil.DATABASE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Account.class);
			TableUtils.createTable(connectionSource, UserToken.class);
		} catch (SQLException e) {
			Log.e(TAG, "error when onCreate : " + e.getMessage());
			// Rethrown so that opening the database fails instead of going on with missing tables.
			throw new RuntimeException(e);
		}
	}

	/**
	 * No migration is defined between versions: the tables are dropped and built again, so
	 * saved accounts and tokens are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Account.class, true);
			// The true treats a missing table as no error, so an upgrade of a database that lacks
			// one still reaches onCreate.
			TableUtils.dropTable(connectionSource, UserToken.class, true);
		} catch (SQLException e) {
			Log.e(TAG, "error when onUpgrade : " + e.getMessage());
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
