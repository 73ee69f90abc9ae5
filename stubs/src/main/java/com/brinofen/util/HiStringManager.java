/*
 * Stand-in for the platform's message catalogue (the platform is not to be had). No catalogue
 * ships, so a message is its key followed by its arguments.
 */
package com.brinofen.util;

import java.util.Arrays;

public class HiStringManager {
	private static final HiStringManager MANAGER = new HiStringManager();

	public static HiStringManager getManager() {
		return MANAGER;
	}

	public String getString(String key, Object... args) {
		return args.length == 0 ? key : key + Arrays.toString(args);
	}
}
