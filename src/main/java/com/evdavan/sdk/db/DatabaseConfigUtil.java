/*
 * Holds the SDK database name, version and path. Its main method runs outside the app and writes
 * the ORMLite table config file for Account and UserToken. That file is regenerated by running
 * main again when those classes' persisted fields change.
 */
package com.evdavan.sdk.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserToken;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static final String DATABASE_NAME = "evdavan_sdk_1.db";
	public static final int DATABASE_VERSION = 1;
	public static final int DATABASE_UPDATE_SUFFIX = 1;
	public static final String CONFIG_FILE_NAME = "ormLite_config";

	public static Class<?>[] classes = new Class[] { Account.class, UserToken.class };
	public static String DATABASE_PATH;

	public static void setDatabasePath(String path) {
		DATABASE_PATH = path;
	}

	public static void main(String[] args) throws SQLException, IOException {
		writeConfigFile(CONFIG_FILE_NAME, classes);
	}

}
