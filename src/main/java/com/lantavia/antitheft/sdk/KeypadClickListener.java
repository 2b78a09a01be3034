package com.lantavia.antitheft.sdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * Forwards clicks on the keypad buttons of a view to a key listener as key events.
 */
public final class KeypadClickListener implements View.OnClickListener {
	private View view = null;
	private View.OnKeyListener keyListener = null;
	// List of supported keypad buttons
	private int[] buttonIds = {ViewIds.keypad0, ViewIds.keypad1, ViewIds.keypad2, ViewIds.keypad3,
			ViewIds.keypad4, ViewIds.keypad5, ViewIds.keypad6, ViewIds.keypad7,
			ViewIds.keypad8, ViewIds.keypad9, ViewIds.keypadDelete, ViewIds.keypadBack};

	/**
	 * Constructor for the class that register the buttons an enable them to accept click events
	 * @param myView The view holding the keypad buttons
	 * **/
	public KeypadClickListener(View myView, View.OnKeyListener myOnKeyListener) {
		// With a null view no button is registered and both fields stay null, so setButtonsEnabled
		// needs a non-null view.
		if (myView != null) {
			view = myView;
			keyListener = myOnKeyListener;
			// set the listener to react to click events
			for (int i = 0; i < buttonIds.length; i++) {
				// Ids missing from the layout are skipped, so a keypad may hold any subset of
				// these buttons.
				View w = view.findViewById(buttonIds[i]);
				if (w != null) {
					w.setOnClickListener(this);
					w.setHapticFeedbackEnabled(true);
					w.setSoundEffectsEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Called when a keypad button is clicked; the matching key code is sent to the key listener
	 * as a key up event.
	 */
	@Override
	public void onClick(View v) {
		// A view whose id matches no keypad button is forwarded with key code 0.
		int keyEventId = 0;	// event id assigned to click event
		if (v.getId() == ViewIds.keypad0)
			keyEventId = KeyEvent.KEYCODE_0;
		else if (v.getId() == ViewIds.keypad1)
			keyEventId = KeyEvent.KEYCODE_1;
		else if (v.getId() == ViewIds.keypad2)
			keyEventId = KeyEvent.KEYCODE_2;
		else if (v.getId() == ViewIds.keypad3)
			keyEventId = KeyEvent.KEYCODE_3;
		else if (v.getId() == ViewIds.keypad4)
			keyEventId = KeyEvent.KEYCODE_4;
		else if (v.getId() == ViewIds.keypad5)
			keyEventId = KeyEvent.KEYCODE_5;
		else if (v.getId() == ViewIds.keypad6)
			keyEventId = KeyEvent.KEYCODE_6;
		else if (v.getId() == ViewIds.keypad7)
			keyEventId = KeyEvent.KEYCODE_7;
		else if (v.getId() == ViewIds.keypad8)
			keyEventId = KeyEvent.KEYCODE_8;
		else if (v.getId() == ViewIds.keypad9)
			keyEventId = KeyEvent.KEYCODE_9;
		else if (v.getId() == ViewIds.keypadDelete)
			keyEventId = KeyEvent.KEYCODE_DEL;
		else if (v.getId() == ViewIds.keypadBack)
			keyEventId = KeyEvent.KEYCODE_BACK;
		// Only an ACTION_UP event is built, so the listener sees no matching ACTION_DOWN.
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, keyEventId);
		// send the click event to the keyListener
		keyListener.onKey(view, keyEventId, keyEvent);
		
	}
	/**
	 * Enables or disables all keypad buttons.
	 * **/
	protected void setButtonsEnabled(boolean status) {
		// Looks each button up again on every call, and buttons absent from the view are ignored.
		for (int i = 0; i < buttonIds.length; i++) {
			View w = view.findViewById(buttonIds[i]);
			if (w != null) {
				w.setEnabled(status);
			}
		}
	}
}
