package com.lantavia.websecurity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SharedUtils;

/**
 * Opens BaseDatabase.DATABASE_NAME at schema version 1. onUpgrade is empty, so raising the version
 * leaves existing tables untouched.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

	final BaseDatabase database;

	public DatabaseHelper(BaseDatabase database, Context ctx) {
		super(ctx, BaseDatabase.DATABASE_NAME, null, 1);
		this.database = database;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Errors from table creation are logged and thrown again, so the open fails and the
		// next open runs onCreate once more.
		try {
			SharedUtils.logError("DBAdapter-WebSecuritySDK", "LOG_GEO: AM INTRAT IN onCreate - DBAdapter-WebSecuritySDK");
			this.database.createTables(db);
		} catch (Exception e) {
			ReportLogger.logError(e.toString());
			throw e;
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
