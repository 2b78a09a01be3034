package com.lantavia.websecurity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.bd.android.shared.ReportLogger;
import com.bd.android.shared.SharedUtils;

/**
 * Table of URLs and domains already judged clean, each stamped with the time it was added. Every
 * operation holds lock and opens and closes the database within the call.
 */
final class WhitelistDatabase extends BaseDatabase {
	
	private static WhitelistDatabase instance = null;
	
	private String[] columns = new String[] {
			"_id",
			"URL",
			"DOMAIN",
			"TIMESTAMP"
	};

	private Object lock = null;
	
	private WhitelistDatabase(Context cxt) {
		super(cxt);
		this.lock = new Object();
	}
	
	/**
	 * Every call replaces the shared instance. getInstance returns null until the first create.
	 */
	public static WhitelistDatabase create(Context cxt) {
		WhitelistDatabase.instance = new WhitelistDatabase(cxt);
		return WhitelistDatabase.instance;
	}
	
	public static WhitelistDatabase getInstance() {
		return WhitelistDatabase.instance;
	}

	/**
	 * inserts a new entry in the whitelist table for not having to recheck the
	 * url
	 * 
	 * @param url
	 *            the url to add
	 * @param domain
	 *            the domain of the URL to add
	 */
	protected final void addToWhitelist(String url, String domain, long timestamp) {
		synchronized(lock){
			Cursor cursor = null;
			
			ContentValues cv = new ContentValues();
			cv.put("URL", url);
			cv.put("DOMAIN", domain);
			cv.put("TIMESTAMP", timestamp);
			
			open();
			
			try {
				// quotes are doubled so the values stay SQL string literals
				String selection = "URL = '" + String.valueOf(url).replace("'", "''") + "' AND DOMAIN = '"
						+ String.valueOf(domain).replace("'", "''") + "' ";
					
				cursor = this.query("WHITELIST_SDK", columns, selection);
				// An existing row with the same url and domain means nothing is inserted, so
				// duplicates are not stored.
				if(cursor != null && cursor.getCount() > 0){
					cursor.close();
				} else {
					SharedUtils.logError("LOG_GEO", "LOG_GEO: ADAUG DOMENIU IN BAZA DE DATE: " + domain + " DE LA URL: " + url);
					
					db.beginTransaction();
					this.insert("WHITELIST_SDK", cv);
					db.setTransactionSuccessful();
				}
			} catch (SQLException e) {
				if (cursor != null) {
					cursor.close();
				}
				ReportLogger.logError("WebSecuritySDK - WebSecuritySQL - insertUrlInWhiteList: " + 	e.toString());
			} finally {
				// Only the insert branch begins a transaction.
				if(db.inTransaction())
					db.endTransaction();
			}
			
			if(cursor != null){
				cursor.close();
			}
			this.close();
		}
		
	}

	/**
	 * checks if a given url is already marked as being clean
	 * 
	 * @param url
	 * @param domain
	 * @return true if is already checked, false otherwise
	 */
	protected final boolean isWhitelisted(String url, String domain) {
		synchronized(lock){
			boolean isInWhitelist = false;
			
			Cursor cursor = null;
			try {
				open();
				// quotes are doubled so the values stay SQL string literals
				String selection = "URL = '" + String.valueOf(url).replace("'", "''") + "' OR DOMAIN = '"
						+ String.valueOf(domain).replace("'", "''") + "' ";
				cursor = this.query("WHITELIST_SDK", columns, selection);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						// Only the first matching row's age is checked against 1000*60*30 =
						// 1,800,000 ms (30 minutes). A stale row deletes every row matching the
						// selection and reports the url as not whitelisted.
						if(cursor.moveToFirst()){
							long current_time = System.currentTimeMillis();
							long time_stamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
							if((current_time - time_stamp) > 1000*60*30){
								//delete from database
								db.beginTransaction();
								try{
									this.delete("WHITELIST_SDK", selection);
									db.setTransactionSuccessful();
								} catch (SQLException e) {
									ReportLogger.logError("WebSecuritySDK - WebSecuritySQL - isInWhiteList: " + 	e.toString());
								} finally {
									db.endTransaction();
								}
								
								cursor.close();
								this.close();
								return false;
							}
						}
						
						cursor.close();
						this.close();
						return true;
					}else{
						cursor.close();
						this.close();
						return false;
					}
				}
			} catch (Exception e) {
				ReportLogger.logError("WebSecuritySDK - WebSecuritySQL - isInWhiteList: " + e.toString());
			}
	
			if (cursor != null) {
				cursor.close();
			}
			
			this.close();
			
			// Reached only when the query returned null or threw, in which case the answer is
			// false.
			return isInWhitelist;
		}
		
	}
	
	protected final void purgeOldEntries(){
		synchronized(lock){
			long current_time = System.currentTimeMillis();
			// Builds a condition such as "<now> - TIMESTAMP > 1800000", which drops entries older
			// than 30 minutes.
			String condition = current_time + " - " + "TIMESTAMP" + " > " + 1000*60*30 ;
			
			open();
			db.beginTransaction();
			
			try {
				this.delete("WHITELIST_SDK", condition);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				ReportLogger.logError("WebSecuritySDK - WebSecuritySQL - updateTimeStamp: " + 	e.toString());
			} finally {
				db.endTransaction();
			}
			
			close();
		}
	}
}
