/*
 * Frames an outgoing byte-buffer body by putting the bytes returned by getTpdu in front of it. The
 * counterpart HiPrv8583PreProcess strips 10 bytes from incoming bodies.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmImpl;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.lang.ArrayUtils;

public class HiPrvGenMac implements IHandler, IServerInitListener {
	private String MAC_KEYLEN = "MAC_KEYLEN";
	private String MAC_ALG = "MAC_ALG";
	private String MAC_MAK = "MAC_MAK";
	private String tpduPos = "TPDU_DATA";
	private HiHsmImpl hsm = new HiHsmImpl();

	final Logger log = (Logger) HiContext.getCurrentContext().getProperty(
			"SVR.log");

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();

		// For example, a 30-byte body becomes 40 bytes, with the 10 prefix bytes first and the
		// original bytes unchanged after them.
		HiByteBuffer plainByteBuffer = (HiByteBuffer) msg.getBody();
		// prepend a TPDU to the outgoing body
		msg.setBody(new HiByteBuffer(ArrayUtils.addAll(this.getTpdu(),
				plainByteBuffer.getBytes())));
	}

	/**
	 * This is package-private and overridable, and a new array is built on each call; the array
	 * length decides how many bytes go in front of the body.
	 */
	byte[] getTpdu() {
		return new byte[10];
	}

	public void serverInit(ServerEvent event) throws HiException {
	}

	public void setMAC_KEYLEN(String mac_keylen) {
		MAC_KEYLEN = mac_keylen;
	}

	public void setMAC_ALG(String mac_alg) {
		MAC_ALG = mac_alg;
	}

	public void setMAC_MAK(String mac_mak) {
		MAC_MAK = mac_mak;
	}

	public void setTpduPos(String tpduPos) {
		this.tpduPos = tpduPos;
	}

}
