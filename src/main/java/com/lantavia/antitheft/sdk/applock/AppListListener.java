/*
 * Callbacks fired as the launcher app list is loaded or changed.
 */
package com.lantavia.antitheft.sdk.applock;

public interface AppListListener {
	void onLoadStarted();

	void onListChanged();

	void onLoadFinished();
}
