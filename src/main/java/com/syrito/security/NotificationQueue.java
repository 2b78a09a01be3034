/*
 * Pairs each package's malware scan result with its Clueful result so the pair yields one
 * notification. Results wait in pendingEntries, one PendingEntry per package name. When the second
 * result of a pair arrives, the entry is dispatched and removed at once; otherwise a single
 * 30-second RTC alarm aimed at NotificationCheckAlarmReceiver is armed. purgeStaleEntries
 * dispatches entries older than 30 seconds with whatever they hold and re-arms the alarm while any
 * remain. The public and purge methods are static synchronized, so the unsynchronized helpers run
 * under the class lock when called from them.
 */
package com.syrito.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.lantavia.clueful.sdk.CluefulResult;
import com.lantavia.scanner.ScanResult;
import com.syrito.security.clueful.CluefulNotifier;

import java.util.Iterator;
import java.util.LinkedList;

public final class NotificationQueue
{
	/**
	 * Null means empty: addEntry creates the list and dispatchEntry drops it after the last
	 * removal, which is why every reader checks for null.
	 */
	private static LinkedList pendingEntries = null;
	private static boolean alarmScheduled = false;
	
	public static synchronized void addScanResult(ScanResult result)
	{
		if (result != null)
		{
			boolean antimalwareDone = false;
			// A threat is notified right away without waiting for the Clueful result, and notified
			// then stops dispatchEntry from notifying a second time.
			if (result.threatType != 0)
			{
				com.syrito.security.antimalware.AntimalwareNotifier.notifyThreat(BDApplication.appContext, result.packageName, result.threatType);
				antimalwareDone = true;
			}
			PendingEntry entry = findEntry(result.packageName);
			if (entry == null)
			{
				entry = new PendingEntry();
				entry.packageName = result.packageName;
				addEntry(entry);
			}
			entry.scanResult = result;
			// Overwrites the flag from any earlier scan result for the same package, so a later
			// clean result clears it.
			entry.notified = antimalwareDone;
			if (entry.cluefulResult != null)
			{
				dispatchEntry(entry);
			}
			else
			{
				scheduleAlarm();
			}
		}
	}
	
	public static synchronized void addCluefulResult(CluefulResult result)
	{
		if (result != null)
		{
			PendingEntry entry = findEntry(result.packageName);
			if (entry == null)
			{
				entry = new PendingEntry();
				entry.packageName = result.packageName;
				addEntry(entry);
			}
			entry.cluefulResult = result;
			if (entry.scanResult != null)
			{
				dispatchEntry(entry);
			}
			else
			{
				scheduleAlarm();
			}
		}
	}
	
	private static void dispatchEntry(PendingEntry entry)
	{
		if (!entry.notified)
		{
			if (entry.scanResult != null)
			{
				if (entry.scanResult.threatType != 0)
				{
					com.syrito.security.antimalware.AntimalwareNotifier.notifyThreat(BDApplication.appContext, entry.scanResult.packageName, entry.scanResult.threatType);
				}
				else if (entry.cluefulResult != null)
				{
					CluefulNotifier.notifyResult(entry.cluefulResult);
				}
				else
				{
					com.syrito.security.antimalware.AntimalwareNotifier.notifyThreat(BDApplication.appContext, entry.scanResult.packageName, entry.scanResult.threatType);
				}
			}
			else if (entry.cluefulResult != null)
			{
				CluefulNotifier.notifyResult(entry.cluefulResult);
			}
		}
		// The entry is removed whether or not a notification was shown.
		if (pendingEntries != null)
		{
			pendingEntries.remove(entry);
			if (pendingEntries.size() == 0)
			{
				pendingEntries = null;
			}
		}
	}
	
	private static synchronized void addEntry(PendingEntry entry)
	{
		if (pendingEntries == null)
		{
			pendingEntries = new LinkedList();
		}
		pendingEntries.add(entry);
	}
	
	private static PendingEntry findEntry(String packageName)
	{
		if (pendingEntries != null)
		{
			Iterator it = pendingEntries.iterator();
			while (it.hasNext())
			{
				PendingEntry entry = (PendingEntry) it.next();
				if (entry.packageName.equals(packageName))
				{
					return entry;
				}
			}
		}
		return null;
	}
	
	protected static synchronized void purgeStaleEntries()
	{
		long now = System.currentTimeMillis();
		// dispatched entries are removed from the list, so the index only advances for kept ones
		for (int i = 0; (pendingEntries != null) && (i < pendingEntries.size()); )
		{
			PendingEntry entry = (PendingEntry) pendingEntries.get(i);
			// With entries created 40 s and 10 s ago, the first is dispatched and removed, the 10
			// s one moves to index 0 and is kept, and i then reaches 1 and ends the loop.
			if (now - entry.timestamp > 30 * DateUtils.SECOND_IN_MILLIS)
			{
				dispatchEntry(entry);
			}
			else
			{
				i++;
			}
		}
		// Cleared first so that scheduleAlarm really arms a new alarm; left true from the previous
		// arming, it would make scheduleAlarm do nothing and leave the remaining entries without
		// an alarm.
		alarmScheduled = false;
		if (pendingEntries != null)
		{
			scheduleAlarm();
		}
	}
	
	private static void scheduleAlarm()
	{
		if (!alarmScheduled)
		{
			Intent intent = new Intent(BDApplication.appContext, NotificationCheckAlarmReceiver.class);
			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
			// alarmScheduled keeps a second alarm from being armed while one is pending.
			PendingIntent pending = PendingIntent.getBroadcast(BDApplication.appContext, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarm = (AlarmManager) BDApplication.appContext.getSystemService(Context.ALARM_SERVICE);
			//schedule alarm in 30 seconds
			
			alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 30 * DateUtils.SECOND_IN_MILLIS, pending);
			alarmScheduled = true;
		}
	}
}
