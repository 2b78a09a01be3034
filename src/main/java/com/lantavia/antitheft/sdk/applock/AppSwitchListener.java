/*
 * Callbacks from the foreground poller when the top package, top activity or base activity
 * changes.
 */
package com.lantavia.antitheft.sdk.applock;

import android.content.ComponentName;

public interface AppSwitchListener {

	void onComponentChanged(ComponentName newComponent);

	void onTopActivityChanged(String newComponent);

	void onBaseActivityChanged(String newComponent);

}
