/*
 * Holds one launcher entry for the lock list: ordering uses the label ignoring case, while
 * equality and hash use only the package name, so two launcher activities of one package count as
 * equal.
 */
package com.lantavia.antitheft.sdk.applock;

public final class AppInfo implements Comparable {

	public String packageName;
	public String label;
	public boolean locked;
	public String component;

	@Override
	public final int compareTo(final Object another) {
		return compareByLabel((AppInfo) another);
	}

	/**
	 * Negative when this label sorts first ignoring case, e.g. "alpha" before "Beta".
	 */
	public final int compareByLabel(final AppInfo another) {
		return this.label.compareToIgnoreCase(another.label);
	}

	@Override
	public final boolean equals(final Object o) {
		if (o instanceof AppInfo) {
			AppInfo other = (AppInfo) o;
			return other.packageName.equals(this.packageName);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return this.packageName.hashCode();
	}

}
