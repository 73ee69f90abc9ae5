/*
 * Rewrites a String "STM" head item as a Long parsed from it. A missing item or one of another
 * type is left as it is.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

public class HiSTMPreHandler implements IHandler{

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Object val = msg.getObjectHeadItem("STM");
		if(val == null)
			return;
		// convert a string STM head item into a Long
		if(val instanceof String) {
			String stm = (String)val;
			// Text that is not a decimal number throws NumberFormatException.
			msg.setHeadItem("STM", new Long(stm));
		}
	}
}
