/*
 * Lets anti-theft code trigger a toggle button as if the user had clicked it.
 */
package com.syrito.security.ui;

import com.syrito.security.antitheft.AntiTheftCallback;

final class ToggleButtonClickCallback implements AntiTheftCallback {

	final BDToggleButton button;

	ToggleButtonClickCallback(final BDToggleButton toggleButton) {
		this.button = toggleButton;
	}

	@Override
	public final void execute() {
		// Goes through the button's own click handling instead of setting its state directly.
		this.button.performClick();
	}
}
