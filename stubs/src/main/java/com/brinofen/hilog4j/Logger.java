/*
 * Stand-in for the platform's logger (the platform is not to be had); hands on to
 * java.util.logging, debug being FINE.
 */
package com.brinofen.hilog4j;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger log;

	Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public boolean isDebugEnabled() {
		return log.isLoggable(Level.FINE);
	}

	public void info(Object msg) {
		log.info(String.valueOf(msg));
	}

	public void debug(Object msg) {
		log.fine(String.valueOf(msg));
	}

	public void warn(Object msg) {
		log.warning(String.valueOf(msg));
	}

	public void error(Object msg) {
		log.severe(String.valueOf(msg));
	}

	public void error(Object msg, Throwable t) {
		log.log(Level.SEVERE, String.valueOf(msg), t);
	}
}
