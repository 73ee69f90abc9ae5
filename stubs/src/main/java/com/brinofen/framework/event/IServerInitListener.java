/*
 * Stand-in for the platform's server-start callback (the platform is not to be had).
 */
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

public interface IServerInitListener {
	void serverInit(ServerEvent event) throws HiException;
}
