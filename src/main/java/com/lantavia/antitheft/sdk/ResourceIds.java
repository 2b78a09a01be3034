package com.lantavia.antitheft.sdk;

/**
 * Resource ids of two SDK layouts.
 */
public final class ResourceIds {
	/**
	 * These are hard-coded values, so they do not follow the layout resources if those are
	 * renumbered.
	 */
	public static final int showMessageLayout = 2130903056;
	public static final int resourceIdSecond = 2130903057;
}
