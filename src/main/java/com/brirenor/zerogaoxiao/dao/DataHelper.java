/*
 * Opens the app's SQLite database through ORMLite and creates the datainfo table when the file is
 * first made. Callers reach it only through the synchronized getInstance, which builds one helper
 * lazily and keeps it in a static field.
 */
package com.brirenor.zerogaoxiao.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database, holding the DataInfo table. One instance serves the whole process.
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "zerogaoxiao.db";
	private static final int DATABASE_VERSION = 1;
	private static DataHelper instance;

	private DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DataHelper getInstance(Context context) {
		if (instance == null) {
			// Uses the application context so that the static helper never holds on to an
			// activity.
			instance = new DataHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, DataInfo.class);
		} catch (SQLException e) {
			// A failed table creation is rethrown unchecked, because onCreate cannot declare
			// SQLException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
	}
}
