/*
 * Sends a service request by code and returns the reply's ETF body. The request message carries
 * fixed head items around the given ETF, or around a new empty ETF when none is given.
 */
package com.brinofen.wap.util;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiServiceRequest;

public class HiMessageUtils {
	public static HiETF callhost(String code, HiETF etf) throws HiException {
		if (etf == null) {
			etf = HiETFFactory.createETF();
		}

		HiMessage hiMessage = new HiMessage(code, "MGNTYPE");
		hiMessage.setHeadItem("STC", code);
		hiMessage.setHeadItem("STF", "1");
		hiMessage.setHeadItem("SCH", "rq");
		long curtime = System.currentTimeMillis();
		hiMessage.setHeadItem("STM", new Long(curtime));
		hiMessage.setBody(etf);
		return callhost(hiMessage);
	}

	public static HiETF callhost(HiMessage hiMessage) throws HiException {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(hiMessage);
		// The new context holding the request is made current before invokeSelect runs.
		HiMessageContext.setCurrentContext(ctx);
		HiMessage msg = HiServiceRequest.invokeSelect(hiMessage);
		return msg.getETFBody();

	}
}
