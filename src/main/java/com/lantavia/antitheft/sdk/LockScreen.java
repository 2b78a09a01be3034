/*
 * Shows a full-screen PIN overlay above other apps and, once the correct PIN is typed, carries out
 * the action code it was shown for. One lazily created instance does the work on the main looper:
 * the static entry points post to it, shouldLock gates and throttles the request, and showScreen
 * adds a non-focusable overlay. About 500 ms later showScreen attaches a focusable copy, and 300
 * ms after that it removes the first overlay. The key listener builds the PIN and calls
 * handleAction. hideScreen tears both views down and resets the action to 0, and the static
 * showing flag and lastCheckTime are shared by all these paths.
 */
package com.lantavia.antitheft.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.bd.android.shared.LicenseActivator2;
import com.bd.android.shared.LicenseListener2;
import com.bd.android.shared.SdkException;
import com.bd.android.shared.SharedUtils;
import com.lantavia.antitheft.sdk.applock.AppSwitchListener;
import com.lantavia.antitheft.sdk.applock.PollingService;

public final class LockScreen implements LicenseListener2, AppSwitchListener {
	/**
	 * Created only by lockWithAction or lockForComponent and reused for every later lock.
	 */
	static LockScreen instance;
	/**
	 * Rewritten by shouldLock on every call, to 500 ms or 30000 ms depending on the long-delay
	 * setting.
	 */
	private static long checkIntervalMs = 500L;
	/**
	 * Stamped in handleAction when the correct PIN is entered; locking is throttled from this
	 * moment.
	 */
	private static long lastCheckTime;
	final static boolean debug = SharedUtils.isDebugMode();
	Handler handler;
	/**
	 * Decides what handleAction does after a correct PIN; hideScreen resets it to 0.
	 */
	int action;
	/**
	 * Focusable second copy of the lock layout, added by attachRunnable.
	 */
	View dummyView;
	private View lockView;
	static boolean showing;
	Context context;
	WindowManager windowManager;
	WindowManager.LayoutParams dummyParams;
	SettingsManager passwordStore = null;
	private View fallbackView;
	private View iconView;
	/**
	 * Set only for action 106; supplies the icon and the package that onComponentChanged compares
	 * against.
	 */
	ComponentName lockedComponent;

	private LockScreen(Context context, int action) {
		this.action = action;
		// The singleton keeps the application context, not the caller's context.
		this.context = context.getApplicationContext();
		handler = new Handler(this.context.getMainLooper());
		passwordStore = SettingsManager.getInstance(this.context);
		enabled = LicenseActivator2.getInstance(this.context).isFeatureEnabled(
				102, 0x00040000);
		LicenseActivator2.getInstance(this.context)
				.addListener(this);
		// App-switch callbacks are wired up only if the monitor already exists when the instance
		// is built.
		if (PollingService.monitor != null) {
			PollingService.monitor.addListener(this);
		}
		windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);

		// Full-screen system-alert window that does not take focus or key input.
		overlayParams = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);

		overlayParams.gravity = Gravity.CENTER;

		// Same window type with no flags, so this one can take focus and receive keys.
		dummyParams = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0,
				LayoutParams.TYPE_SYSTEM_ALERT, 0, PixelFormat.RGBA_8888);

		IntentFilter filter = new IntentFilter(
				Intent.ACTION_CONFIGURATION_CHANGED);
		this.context.registerReceiver(configReceiver, filter);
	}

	/**
	 * Posts to the main looper so all window changes run on the UI thread. The first call creates
	 * the instance with this action.
	 */
	public static void lockWithAction(final Context context, final int action) {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (LockScreen.debug) {
					Log.d("lock", "locking by action");
				}
				if (instance == null) {
					LockScreen.instance = new LockScreen(context, action);
				}
				if (instance.shouldLock(action)) {
					// hideScreen resets action to 0, so the new action is assigned after hiding and
					// before showing; a refused request leaves the shown screen's action alone.
					instance.hideScreen();
					instance.lockedComponent = null;
					instance.action = action;
					instance.showScreen(false);
				}
			}
		});
	}

	/**
	 * Same flow as lockWithAction, but with action 106 and the component whose icon is shown.
	 */
	public static void lockForComponent(final Context context,
			final ComponentName name) {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {

				if (instance == null) {
					LockScreen.instance = new LockScreen(context, 106);
				}
				if (instance.shouldLock(106)) {
					instance.hideScreen();
					instance.lockedComponent = name;
					instance.action = 106;
					instance.showScreen(false);
				}
			}
		});
	}

	public static void resetLastCheck() {
		// With lastCheckTime at 0, the next shouldLock call passes the throttle check.
		lastCheckTime = 0;
	}

	/**
	 * Inflates a second copy of the layout and binds it with keep=true, so digits already typed
	 * carry over. The focus-taking dummyView is added, and removal of the non-focusable lockView
	 * is scheduled 300 ms later.
	 */
	private Runnable attachRunnable = new Runnable() {
		public void run() {
			dummyView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(Layouts.lockScreen, null);

			bindLockView(dummyView, true);
			windowManager.addView(dummyView, dummyParams);
			dummyView.bringToFront();
			dummyView.requestFocus();

			handler.removeCallbacks(detachRunnable);
			handler.postDelayed(detachRunnable, 300);
		}
	};

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (debug) {
				Log.w("lock", "hide screen delayed");
			}
			hideScreen();
		}
	};

	Runnable detachRunnable = new Runnable() {
		@Override
		public void run() {
			if (debug) {
				Log.w("lock", "detach no-focus");
			}
			detachView();
		}
	};

	/**
	 * Registered only by hideAndReturnHome for action 103. It hides the screen as soon as the
	 * reported activity name no longer contains "deviceadminadd", ignoring case.
	 */
	AppSwitchListener appLockListener = new AppSwitchListener() {
		@Override
		public void onComponentChanged(ComponentName name) {
		}

		@Override
		@SuppressLint("DefaultLocale")
		public void onTopActivityChanged(String name) {
			if (showing && action == 103
					&& !name.toLowerCase().contains("deviceadminadd")) {
				// Hiding is posted to the handler so the window removal runs on the main looper.
				// The listener is removed first, so it fires once.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (PollingService.monitor != null) {
							PollingService.monitor.removeListener(appLockListener);
						}
						hideScreen();
					}
				});
			}
		}

		@Override
		@SuppressLint("DefaultLocale")
		public void onBaseActivityChanged(String name) {
			if (showing && action == 103
					&& !name.toLowerCase().contains("deviceadminadd")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (PollingService.monitor != null) {
							PollingService.monitor.removeListener(appLockListener);
						}
						hideScreen();
					}
				});
			}
		}
	};

	private WindowManager.LayoutParams overlayParams;

	/**
	 * keep=true preserves the typed digits. A new view is inflated only when nothing is showing;
	 * otherwise the call just resets the keypad, field and fallback view.
	 */
	private void showScreen(boolean keep) {
		if (debug) {
			Log.d("lock", "showScreen, keep=" + keep);
		}
		// Cancels delayed hides queued by hideAndReturnHome, so they cannot remove the screen that
		// is being shown now.
		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(detachRunnable);

		if (!showing) {
			showing = true;

			if (lockView != null) {
				// A leftover overlay whose delayed detach has not run yet is removed before it is
				// replaced.
				detachView();
			}

			lockView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(Layouts.lockScreen, null);

			bindLockView(lockView, keep);
			windowManager.addView(lockView, overlayParams);
			if (attachRunnable != null) {
				handler.removeCallbacks(attachRunnable);
			}
			handler.postDelayed(attachRunnable, 500);
		}

		// A fresh lock starts with an empty PIN.
		if (!keep) {
			enteredPin = "";
		}

		try {

			// Undoes what hideAndReturnHome did, so the keypad accepts digits again.
			if (keypad != null) {
				keypad.setButtonsEnabled(true);
			}

			if (passwordField != null) {
				passwordField.setText(enteredPin);
			}

			if (fallbackView != null) {
				fallbackView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Returns false when the feature is disabled, the SDK instance is unavailable or no PIN is
	 * set. Actions 105 and 104 only run their side effects and never show the screen.
	 * Otherwise locking is throttled from the last correct PIN: with the long delay on, a lock 10 s
	 * after unlocking is refused (10000 < 30000 ms).
	 */
	final boolean shouldLock(int action) {
		if (!enabled) {
			return false;
		}

		AntiTheftManager antiTheftManager;
		try {
			antiTheftManager = AntiTheftManager.getInstance();
		} catch (SdkException e) {
			return false;
		}
		if (!antiTheftManager.hasPassword()) {
			return false;
		}

		if (action == 105) {
			// disable DA
			passwordStore.disableDeviceAdmin();
			return false;
		}

		if (action == 104) {
			// disable DA
			passwordStore.disableDeviceAdmin();
			Uri packageURI = Uri.fromParts("package", context.getPackageName(),
					null);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(uninstallIntent);
			return false;
		}

		// The interval is recomputed from the current setting on each request.
		if (antiTheftManager.isLockscreenLongDelay()) {
			checkIntervalMs = 30000L;
		} else {
			checkIntervalMs = 500L;
		}

		// Example: lastCheckTime 0, either never set or reset, makes the difference far larger
		// than either interval, so the lock goes ahead.
		return System.currentTimeMillis() - lastCheckTime >= checkIntervalMs;
	}

	/**
	 * Reached when the entered PIN matches. Stamping the time first makes the throttle in
	 * shouldLock count from this unlock.
	 */
	protected final void handleAction(int action) {
		lastCheckTime = System.currentTimeMillis();

		switch (action) {

		case 101:
			passwordStore.disableDeviceAdmin();
			Uri packageURI = Uri.fromParts("package", context
					.getPackageName(), null);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(uninstallIntent);
			hideScreen();
			break;
		case 102:
			passwordStore.disableDeviceAdmin();
			hideScreen();
			break;
		case 103:
			hideScreen();
			break;
		case 106:
			hideScreen();
			break;
		// Any other code, including 0, keeps the screen up and goes through hideAndReturnHome.
		default:
			hideAndReturnHome();
		}
	}

	/**
	 * Removes only lockView. Failures, such as the view not being attached, are only logged in
	 * debug mode.
	 */
	final void detachView() {
		try {
			if (debug) {
				Log.d("lock", "hideScreen - detaching");
			}
			windowManager.removeView(lockView);
		} catch (IllegalArgumentException e) {
			if (debug) {
				Log.e("lock",
						"IllegalArgumentException while remoing view: "
								+ e.getMessage());
			}
		} catch (IllegalStateException e) {
			if (debug) {
				Log.e("lock",
						"IllegalStateException while remoing view: "
								+ e.getMessage());
			}
		} catch (Exception e) {
			if (debug) {
				Log.e("lock",
						"Exception while remoing view: " + e.getMessage());
			}
		}
	}

	/**
	 * Removes both windows, cancels pending attach and hide work and drops appLockListener.
	 * Callers that need the action afterwards must save it around this call, because it ends at 0.
	 */
	final void hideScreen() {
		if (debug) {
			Log.d("lock", "hideScreen called");
		}
		showing = false;

		if (attachRunnable != null) {
			handler.removeCallbacks(attachRunnable);
		}

		try {
			if (debug) {
				Log.d("lock", "detaching dummy");
			}

			windowManager.removeView(dummyView);
		} catch (Exception e) {
			if (debug) {
				Log.e("lock",
						"Exception while remoing dummy: " + e.getMessage());
			}
		}

		detachView();

		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(attachRunnable);
		if (PollingService.monitor != null) {
			PollingService.monitor.removeListener(appLockListener);
		}

		action = 0;
	}

	/**
	 * Leaves the screen up with the keypad disabled while it sends the user elsewhere, then hides
	 * with a delay. It is reached from the back key, from handleAction's default case and from an
	 * app switch during action 103.
	 */
	final void hideAndReturnHome() {
		Log.d("lock", "hide and return home. action=" + action);
		try {
			if (keypad != null) {
				keypad.setButtonsEnabled(false);
			}

			if (fallbackView != null) {
				fallbackView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
		if (attachRunnable != null) {
			handler.removeCallbacks(attachRunnable);
		}

		// For action 103 the system settings open, and the screen is hidden when the user leaves
		// them or after 10 s. Without a monitor the 3 s post fires first.
		if (action == 103) {
			Intent gotoSettings = new Intent(Settings.ACTION_SETTINGS);
			gotoSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(gotoSettings);
			handler.postDelayed(hideRunnable, 10000);

			// hide as soon as the user leaves the settings screen
			if (PollingService.monitor != null) {
				PollingService.monitor.addListener(appLockListener);
			} else {
				handler.postDelayed(hideRunnable, 3000);
			}
		} else {
			// Any other action goes to the home screen and hides after 3 s.
			LauncherUtils.launchHomeScreen(context);
			handler.postDelayed(hideRunnable, 3000);
		}
	}

	/**
	 * Rebinds passwordField and keypad to the given view, so after attachRunnable runs they point
	 * at the dummy copy.
	 */
	private void bindLockView(View lockView, boolean keep) {
		passwordField = (EditText) lockView.findViewById(ViewIds.pinField);
		keypad = new KeypadClickListener(lockView.findViewById(ViewIds.keypad),
				keyListener);

		iconView = lockView.findViewById(ViewIds.appIcon);

		PasswordTransformationMethod toHidePassword = new PasswordTransformationMethod();
		passwordField.setTransformationMethod(toHidePassword);
		passwordField.setOnKeyListener(keyListener);
		lockView.setOnKeyListener(keyListener);

		if (keep) {
			passwordField.setText(enteredPin);
		}

		Drawable iconDrawable = null;
		PackageManager pMgr = context.getPackageManager();

		// For action 106 the locked activity's icon is tried first, then its package's icon;
		// otherwise this app's own icon is used.
		if (action == 106) {
			try {
				iconDrawable = pMgr.getActivityInfo(lockedComponent, 0)
						.loadIcon(context.getPackageManager());
			} catch (PackageManager.NameNotFoundException ignored) {
			}

			if (iconDrawable == null) {
				try {
					iconDrawable = pMgr.getApplicationIcon(lockedComponent
							.getPackageName());
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}

		} else {
			try {
				iconDrawable = pMgr.getApplicationIcon(context.getPackageName());
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}

		if (iconDrawable != null) {
			iconView.setBackgroundDrawable(iconDrawable);
		} else {
			// Falls back to the platform default app icon when no icon could be loaded.
			iconView.setBackgroundResource(android.R.drawable.sym_def_app_icon);
		}
	}

	@Override
	public void onComponentChanged(final ComponentName name) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (debug) {
					Log.d("lock",
							"packageChange , showing=" + showing + " action="
									+ action);
				}

				// Example: locked for package A and the user switches to package B, so the screen
				// hides. A switch within A keeps it shown.
				if (showing && action != 103
						&& lockedComponent != null
						&& !name.getPackageName().equals(
								lockedComponent.getPackageName())) {
					hideScreen();
				} else if (showing && action == 103) {
					hideAndReturnHome();
				}
			}
		});
	}

	@Override
	public void onTopActivityChanged(String name) {
	}

	@Override
	public void onBaseActivityChanged(String name) {
	}

	private boolean enabled = true;

	@Override
	public void onResult(int error) {
		// Only these three result codes re-read the feature flag; any other result leaves enabled
		// unchanged.
		if (error == 200
				|| error == 201
				|| error == -204) {
			enabled = LicenseActivator2.getInstance(context).isFeatureEnabled(
					102, 0x00040000);
		}
	}

	/**
	 * Digits typed so far. Cleared when a fresh lock is shown, kept across a configuration change.
	 */
	String enteredPin = "";

	private KeypadClickListener keypad;
	EditText passwordField;

	/**
	 * Acts on key-up only; key-down returns false.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean toReturn = false;

			// This local shadows the outer field, which is why the outer action is read through
			// LockScreen.this.
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				return toReturn;
			}
			if (action == KeyEvent.ACTION_UP) {

				char charValue = ' ';
				try {
					// If conversion fails the value stays a space, which never matches a digit.
					charValue = Character.toChars(event.getUnicodeChar())[0];
				} catch (Exception ignored) {
				}
				char digitValue = event.getNumber();
				switch (keyCode) {
				// Back does not dismiss the lock; it goes through hideAndReturnHome.
				case KeyEvent.KEYCODE_BACK:
					hideAndReturnHome();
					return true;
				case KeyEvent.KEYCODE_DEL:
					enteredPin = enteredPin.length() > 0 ? enteredPin.substring(
							0, enteredPin.length() - 1) : "";
					break;
				case KeyEvent.KEYCODE_0:
					enteredPin += "0";
					break;
				case KeyEvent.KEYCODE_1:
					enteredPin += "1";
					break;
				case KeyEvent.KEYCODE_2:
					enteredPin += "2";
					break;
				case KeyEvent.KEYCODE_3:
					enteredPin += "3";
					break;
				case KeyEvent.KEYCODE_4:
					enteredPin += "4";
					break;
				case KeyEvent.KEYCODE_5:
					enteredPin += "5";
					break;
				case KeyEvent.KEYCODE_6:
					enteredPin += "6";
					break;
				case KeyEvent.KEYCODE_7:
					enteredPin += "7";
					break;
				case KeyEvent.KEYCODE_8:
					enteredPin += "8";
					break;
				case KeyEvent.KEYCODE_9:
					enteredPin += "9";
					break;
				default:
					// Other keys count only if they produce a digit as a number or as a character.
					// Otherwise the event is left unconsumed.
					if (digitValue >= '0' && digitValue <= '9') {
						enteredPin += String.valueOf(digitValue);
						break;
					} else if (charValue >= '0' && charValue <= '9') {
						enteredPin += String.valueOf(charValue);
						break;
					}
					return false;
				}

				// The PIN is checked after every change, so a match triggers the action as soon as
				// the last digit is typed.
				if (passwordStore.checkPassword(enteredPin)) {
					handleAction(LockScreen.this.action);
				} else {
					// Parsed as (length reached and stored length > 0) or length >= 8. Example:
					// with a stored length of 4, a wrong "1235" clears the field. With a stored
					// length of 0, the field clears at 8 digits.
					if (enteredPin.length() >= passwordStore
							.getPasswordLength()
							&& passwordStore.getPasswordLength() > 0
							|| enteredPin.length() >= 8) {
						enteredPin = "";
					}
				}

				passwordField.setText(enteredPin);
				return true;
			}

			return toReturn;
		}
	};
	/**
	 * Rebuilds a showing lock screen after any configuration change, such as a rotation.
	 */
	public BroadcastReceiver configReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {

				String action = intent.getAction();
				if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
					if (LockScreen.debug) {
						int rotation = ((WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay().getRotation();

						DisplayMetrics metrics = new DisplayMetrics();
						((WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay().getMetrics(metrics);
						int width = metrics.widthPixels;
						int height = metrics.heightPixels;
						// True when the display is taller than wide at rotation 0 or 180, or wider
						// than tall at 90 or 270. Example: rotation 90 with width > height gives
						// LANDSCAPE below.
						boolean naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
								&& height > width
								|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
								&& width > height;
						int newOrientation;

						if (!naturalPortrait) {
							switch (rotation) {
							case Surface.ROTATION_90:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
								break;
							case Surface.ROTATION_180:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
								break;
							case Surface.ROTATION_270:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
								break;
							default:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							}
						} else {
							switch (rotation) {
							case Surface.ROTATION_90:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
								break;
							case Surface.ROTATION_180:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
								break;
							case Surface.ROTATION_270:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
								break;
							default:
								newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							}
						}

						Log.d("lock", "configuration changed: " + newOrientation);

					}
					if (showing) {
						// hideScreen zeroes action, so it is saved and restored. lockedComponent
						// is untouched by hideScreen, and showScreen(true) keeps the typed digits.
						int savedAction = LockScreen.this.action;
						hideScreen();
						LockScreen.this.action = savedAction;
						showScreen(true);
					}
				}

			}
		}
	};
}
