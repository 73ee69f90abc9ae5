/*
 * Stand-in for the platform's handler interface (the platform is not to be had).
 */
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

public interface IHandler {
	void process(HiMessageContext ctx) throws HiException;
}
