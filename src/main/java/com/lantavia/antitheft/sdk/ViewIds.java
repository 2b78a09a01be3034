/*
 * Collects named view ids for the lock-screen and message views. Each id must be declared as a
 * resource, or the build fails.
 */
package com.lantavia.antitheft.sdk;

import com.syrito.security.R;

/**
 * View ids of the SDK's lock-screen and message layouts.
 */
final class ViewIds {
	static final int messageViewId = R.id.at_message;
	static final int okButtonId = R.id.at_ok;
	static final int pinField = R.id.at_pin_field;
	static final int keypad = R.id.at_keypad;
	static final int appIcon = R.id.at_app_icon;
	/**
	 * One id for each digit key, named after its digit, plus the delete and back keys.
	 */
	static final int keypad0 = R.id.at_key_0;
	static final int keypad1 = R.id.at_key_1;
	static final int keypad2 = R.id.at_key_2;
	static final int keypad3 = R.id.at_key_3;
	static final int keypad4 = R.id.at_key_4;
	static final int keypad5 = R.id.at_key_5;
	static final int keypad6 = R.id.at_key_6;
	static final int keypad7 = R.id.at_key_7;
	static final int keypad8 = R.id.at_key_8;
	static final int keypad9 = R.id.at_key_9;
	static final int keypadDelete = R.id.at_key_delete;
	static final int keypadBack = R.id.at_key_back;
}
