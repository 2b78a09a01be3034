/*
 * Builds a comma-separated list of the SMS command names once and caches it, leaving out ANSWER on
 * Jelly Bean or newer.
 */
package com.lantavia.antitheft.sdk;

/**
 * Array of SMS commands
 */
public final class CommandList {

	static final String[] commandNames = {
		"ANSWER",
		"HELP",
		"LOCATE",
		"LOCK",
		"WIPE",
		"SCREAM",
		"CALLME"
	};
	
	private static String cachedCommands = null;
	
	public static String getCommandList() {
		if (cachedCommands != null) {
			return cachedCommands;
		}
		
		StringBuilder sb = new StringBuilder();
		// The loop stops before the last name, which is appended after it with no trailing comma,
		// so below Jelly Bean the list reads ANSWER, HELP, ... , CALLME.
		for(int i = 0; i < CommandList.commandNames.length - 1; i++) {
			
			if (commandNames[i].equals("ANSWER") && LauncherUtils.isJellyBeanOrNewer()) {
				continue;
			}
			
			sb.append(CommandList.commandNames[i]);
			sb.append(", ");
		}
		
		if(CommandList.commandNames.length > 0) {
			sb.append(CommandList.commandNames[CommandList.commandNames.length - 1]);
		}
		cachedCommands = sb.toString();
		return cachedCommands;
	}
}
