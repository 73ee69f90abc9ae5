/*
 * Stand-in for the platform's log factory (the platform is not to be had); loggers are
 * java.util.logging loggers of the same name.
 */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {
	public static Logger getLogger(HiMessage msg) {
		return getLogger(HiMessage.class.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	public static Logger getErrorLogger(String name) {
		return getLogger(name);
	}
}
