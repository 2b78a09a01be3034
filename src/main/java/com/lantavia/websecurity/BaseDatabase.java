/*
 * A thin layer over one SQLite database. DatabaseHelper calls createTables, and open must run
 * before query, insert or delete, which all go through db.
 */
package com.lantavia.websecurity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The SDK's SQLite database, opened through DatabaseHelper. open sets db, close releases it.
 */
class BaseDatabase {

	static final String DATABASE_NAME = "websecurity_sdk.db";

	private final DatabaseHelper helper;
	protected SQLiteDatabase db = null;

	BaseDatabase(Context context) {
		helper = new DatabaseHelper(this, context);
	}

	final void open() throws SQLException {
		// getWritableDatabase throws when the file cannot be opened, and db then keeps its
		// previous value.
		db = helper.getWritableDatabase();
	}

	final void close() {
		helper.close();
	}

	final void createTables(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing table untouched when this runs again.
		db.execSQL("CREATE TABLE IF NOT EXISTS WHITELIST_SDK (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "URL TEXT, DOMAIN TEXT, TIMESTAMP INTEGER)");
	}

	final Cursor query(String table, String[] columns, String selection) {
		// No arguments are bound, so any values must already be written into the selection text.
		return db.query(table, columns, selection, null, null, null, null);
	}

	final long insert(String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	final int delete(String table, String whereClause) {
		return db.delete(table, whereClause, null);
	}
}
