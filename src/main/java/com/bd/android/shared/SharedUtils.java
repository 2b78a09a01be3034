package com.bd.android.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Util class for SDK
 */
public final class SharedUtils {

	/**
	 * Read once when the class loads; later debug mode changes are not reflected here.
	 */
	public static boolean debugEnabled = isDebugMode();

	private static boolean eulaEnforced = false;

	/** The "server" setting: a base URL such as http://127.0.0.1:8080 that every server URL uses. */
	private static final String server = System.getProperty("server");
	private static String customHosts[] = (server == null) ? null : new String[] {server, server, server, server};
	private static String customLicenseUrl = (server == null) ? null : server + "/lv2/use_keys";

	private static final String defaultHosts[] = {
		"api.vendor.example",
		"api.vendor.example",
		"hq.api.vendor.example",
		"b01.hq.api.vendor.example"
	};

    public synchronized static String[] getHosts() {
        return (null == customHosts) ? defaultHosts: customHosts;
    }

    public synchronized static String getLicenseUrl() {
        return (null == customLicenseUrl) ? "https://account.vendor.example/lv2/use_keys": customLicenseUrl;
    }

	/**
	 * If EulaCheck is not enabled, any check for EULA acceptance status will be bypassed.
	 */
	public static void enableEulaCheck() {
		eulaEnforced = true;
	}

	/**
	 * Returns the EULA acceptance status.<br>
	 * Note: If {@link #enableEulaCheck enableEulaCheck} has not yet been called, this method will always return true.
	 * @return true if the EULA was accepted by user, false if the EULA was not yet accepted
	 */
	public static boolean isEulaAccepted() {
		// Until enableEulaCheck is called this always returns true, and the stored flag is not
		// read.
		if (eulaEnforced) {
			return SettingsStore.isEulaAccepted();
		} else {
			return true;
		}
	}

	/**
	 * Stores the referrer if none is stored yet.
	 * @param referrer
     */
	public static void setReferrer(String referrer) {
		SettingsStore settings = SettingsStore.peekInstance();
		// Null or empty referrers are ignored, as are calls made before SettingsStore exists.
		if (settings != null && referrer != null && referrer.length() != 0) {
			settings.setReferrer(referrer);
		}
	}

	/**
	 * Marks the EULA as accepted.
	 */
	public synchronized static void acceptEula() {
		SettingsStore.acceptEula(true);
    }

    /**
	 * Sets the Display Name for the current device.<br>
	 * By default, the device's model is set for this value.
	 * @param deviceName the new device name
	 */
	public synchronized static void setDeviceName(String deviceName) {
		// Requires SettingsStore to have been created.
		SettingsStore.peekInstance().setDeviceName(deviceName);
	}

	/**
	 * Returns the local device name.
	 */
	public synchronized static String getDeviceName() {
		return SettingsStore.peekInstance().getDeviceName();
	}

	/**
	 * @hide
	 */
	public synchronized static String getLocaleString() {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		String localeStr = null;

		// Example: "en" and "US" give "en_US". Both empty give null.
		if (0 == language.length() && 0 == country.length()) {
			localeStr = null;

		} else if (0 == language.length()) {
			localeStr = country;

		} else if (0 == country.length()) {
			localeStr = language;

		} else {
			localeStr = language + "_" + country;
		}
		return localeStr;
	}

	/**
	 * @hide
	 */
	public synchronized static String getFormattedDate() {
		Calendar calendar = Calendar.getInstance();
		// Month-first date with a 24-hour clock, formatted in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy, HH:mm:ss");
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * @hide
	 */
	public synchronized static String getDeviceId2(Context ctx) {

		String deviceId = null;
		SettingsStore settings = SettingsStore.getInstance(ctx);

		if (ctx == null) {
			return deviceId;
		}
		// A stored id is returned as is; a new one is computed only when none is stored.
		deviceId = settings.getDeviceId();
		if (deviceId != null) {
			return deviceId;
		}

		TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceIMEI = telManager.getDeviceId();

		// Fallback order: telephony id, then Wi-Fi MAC, then ANDROID_ID, then a random UUID.
		// Values with this prefix are treated like null.
		if (deviceIMEI == null || deviceIMEI.startsWith("004999")) {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				deviceIMEI = wm.getConnectionInfo().getMacAddress();
			}
			// Android 6 and later answer this same MAC on every device, so it is treated like null.
			if (deviceIMEI == null || deviceIMEI.equals("02:00:00:00:00:00")) {
				deviceIMEI = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			// This fixed ANDROID_ID value is treated as unusable, like null.
			if (deviceIMEI == null || deviceIMEI.equals("9774d56d682e549c")) {
				deviceIMEI = UUID.randomUUID().toString();
			}
		}

		// Only the MD5 hash is stored and returned, never the raw identifier.
		deviceId = Hashing.hash(HashAlgorithm.MD5, deviceIMEI, false);

		settings.saveDeviceId(deviceId);

		return deviceId;
	}

	/**
	 * @hide
	 */
	public synchronized static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * @hide
	 */
	public synchronized static boolean isTablet(Context context) {
		// API level 10 and below is never reported as a tablet.
		if (getSdkVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return false;
		}
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// smallest screen side in dp
		float widthDp = dm.widthPixels / dm.density;
		float heightDp = dm.heightPixels / dm.density;
		return (Math.min(widthDp, heightDp) > 600.0F);
	}

	/**
	 * @hide
	 */
	public synchronized static boolean isNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			for (int i= 0; i < info.length; i++)
				if (info[i].isConnectedOrConnecting()) return true;
			} catch (Exception ignored) {
			}
		return false;
	}

	/**
	 * Method for checking if an email string is of valid format.
	 * @param input String to be validated
	 * @return true if the format matches an email address, false otherwise
	 */
	public static boolean isValidEmail(String input) {
		Pattern emailRegex= Pattern.compile("^([A-Za-z0-9_\\-\\.+])+@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,4})$");
		return emailRegex.matcher(input).matches();
	}

	public static long getCurrentTimeMillis(){
		return new java.util.Date().getTime();
	}

	/**
	 * @hide
	 */
	static void scheduleDailyAlarm(Context context, String intentAction) {

		// Fixed request code with FLAG_CANCEL_CURRENT: a new call replaces the pending alarm for
		// the same action. Different actions stay separate.
		int randomRequestCode = 1314;
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(intentAction);
		PendingIntent sender = PendingIntent.getBroadcast(context, randomRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// 86,400,000 ms.
		long oneDayInMillis = 24 * 60 * 60 * 1000;
		// RTC does not wake the device, and inexact repeating lets the system batch the alarm.
		am.setInexactRepeating(AlarmManager.RTC, computeNextAlarmTime(intentAction), oneDayInMillis, sender);

	}

	private static long computeNextAlarmTime(String alarmName) {
		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.DAY_OF_MONTH, 1);

		// nextInt(14) gives 0..13, so the hour is 8..21 and the alarm falls between 08:00 and
		// 21:59 tomorrow.
		int randomHour = 8 + new Random().nextInt(22 - 8);
		int randomMinute = new Random().nextInt(60);

		calendar.set(Calendar.HOUR_OF_DAY, randomHour);
		calendar.set(Calendar.MINUTE, randomMinute);
		calendar.set(Calendar.SECOND, 0);

		logError("BDUtils", "Setting next checkLicense for " + alarmName + " : " +  calendar.getTime().toString());

		return calendar.getTimeInMillis();
	}

	static synchronized void logToFile(String data) {
		boolean firstLog = false;

		long currentTimestampOfStartLogging = SettingsStore.getStartLoggingTimestamp();

		// A stored 0 means logging has not started; the first call records the start time.
		if (currentTimestampOfStartLogging == 0) {
			firstLog = true;
		}


		if (firstLog) {
			SettingsStore.setStartLoggingTimestamp(System.currentTimeMillis());
		}

		// Writes only in debug mode and within one hour of the first call. The start time is never
		// reset here, so logging stays off after that hour.
		if (!SettingsStore.isDebugMode() || (System.currentTimeMillis() - SettingsStore.getStartLoggingTimestamp() > DateUtils.HOUR_IN_MILLIS)) {
			return;
		}

		boolean extStorageAvailable;
		boolean extStorageWritable;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			extStorageAvailable = extStorageWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			extStorageAvailable = true;
			extStorageWritable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			extStorageAvailable = extStorageWritable = false;
		}

		if (!extStorageAvailable || !extStorageWritable) {
			return;
		}

		FileWriter writer = null;
		try {
			File localFile;
			localFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "bdhttp.txt");
			// The first call truncates the file; later calls append.
			writer = new FileWriter(localFile, !firstLog);

			writer.write(data);
			writer.write("\n\n");
			writer.write("*******************************************************");
			writer.write("\n\n");

			writer.close();
		} catch (Exception error) {
			ReportLogger.logError("BDAndroidShared - BDUtils - LogToFile: " + error.toString());
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * @hide
	 */
	public synchronized static boolean isDebuggable(Context context) {
		boolean result = false;
		try {
			// True only when FLAG_DEBUGGABLE is set. A failed package lookup gives false.
			result = 0 != (context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0).flags &=
					ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (Exception ignored) {
			// NameNotFoundException
		}
		return result;
	}

	public static boolean isDebugMode() { return SettingsStore.isDebugMode();}

	/**
	 * Returns the first non-loopback address found, which may be IPv6. Returns null when none
	 * exists.
	 */
	static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ReportLogger.logError("BDAndroidShared - BDUtils - getLocalIpAddress: " + ex.toString());
		}
		return null;
	}

	public static void logError(String tag, String text) {
		// Logcat only in debug mode. A null tag uses the default tag.
		if (isDebugMode())
			if (tag == null)
				Log.e("VendorApp", text);
			else
				Log.e(tag, text);
	}
}
