/*
 * Strips a fixed 10-byte TPDU from the front of an incoming byte-buffer body. The stripped bytes
 * go into the message context under tpduPos, and the rest becomes the new body. A false tpdu flag
 * leaves the body untouched; serverInit does nothing.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

public class HiPrv8583PreProcess implements IHandler, IServerInitListener {
	private String dataPos = "MAC_DATA";
	private String tpduPos = "TPDU_DATA";
	/**
	 * Stays true unless setTpdu receives "no".
	 */
	private boolean tpdu = true;
	final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();

		HiByteBuffer plainBytes = (HiByteBuffer) msg.getBody();
		if(log.isDebugEnabled()) {
			log.debug("Source Data:[" + HiConvHelper.bcd2AscStr(plainBytes.subbyte(0, plainBytes.length())) + "]");
		}

		// strip the leading 10-byte TPDU and keep it in the context
		int offset = 0;
		// The body is expected to hold at least 10 bytes.
		if (tpdu) {
			byte[] bytes = plainBytes.subbyte(0, 10);
			// The TPDU goes into the context rather than the message, so later handlers sharing
			// this context can read it under tpduPos.
			ctx.setProperty(this.tpduPos, bytes);
			offset += 10;
			if(log.isDebugEnabled())
				log.debug("TPDU:" + HiConvHelper.bcd2AscStr(bytes));
		}
		// For example, a 50-byte body becomes the 40 bytes after byte 10; with tpdu off, offset
		// stays 0 and the body is kept.
		if (offset != 0)
			msg.setBody(new HiByteBuffer(plainBytes.subbyte(offset,
					plainBytes.length() - offset)));
	}

	public void serverInit(ServerEvent event) throws HiException {
	}

	public void setDataPos(String dataPos) {
		this.dataPos = dataPos;
	}

	public void setTpduPos(String tpduPos) {
		this.tpduPos = tpduPos;
	}

	/**
	 * Only "no", in any case, changes the flag, and no value sets it back to true; a null argument
	 * throws NullPointerException.
	 */
	public void setTpdu(String tpdu) {
		if (tpdu.equalsIgnoreCase("no"))
			this.tpdu = false;
	}
}
