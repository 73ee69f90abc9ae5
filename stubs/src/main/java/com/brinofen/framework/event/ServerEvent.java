/*
 * Stand-in for the platform's server-start event (the platform is not to be had): carries the
 * server's log.
 */
package com.brinofen.framework.event;

import com.brinofen.hilog4j.Logger;

public class ServerEvent {
	private final Logger log;

	public ServerEvent(Logger log) {
		this.log = log;
	}

	public Logger getLog() {
		return log;
	}
}
