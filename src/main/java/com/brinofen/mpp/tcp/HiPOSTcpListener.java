/*
 * Binds the POS frame codec to the synchronous TCP listener and hands it the server event's logger
 * before base initialisation runs.
 */
package com.brinofen.mpp.tcp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.protocol.tcp.imp.HiTcpSynListener;

public class HiPOSTcpListener extends HiTcpSynListener {

	public HiPOSTcpListener() {
		msginout = new HiPOSMessageInOut();
	}

	@Override
	public void serverInit(ServerEvent event) throws HiException {
		((HiPOSMessageInOut) msginout).setLog(event
				.getLog());
		super.serverInit(event);
	}
}
