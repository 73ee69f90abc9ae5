/*
 * Sets up what each test needs. context() builds a fresh message context that holds SVR.log and a
 * TEST message carrying the given body, and makes it the current context. args() turns name/value
 * pairs into an argument list. node() reads a result back from the ETF tree, and body() reads it
 * back from the byte body.
 */
package com.brinofen;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

/**
 * What the platform does around the tests: a current message context holding SVR.log, and
 * script-function arguments.
 */
public class HiTestSupport {
	public static final Logger LOG = HiLog.getLogger("SVR.log");

	public static HiMessageContext context(Object body) {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setProperty("SVR.log", LOG);
		ctx.setCurrentMsg(new HiMessage("TEST", "TEST"));
		ctx.getCurrentMsg().setBody(body);
		// The context is installed as the current one, so each call replaces the context from any
		// earlier call.
		HiMessageContext.setCurrentContext(ctx);
		return ctx;
	}

	public static HiATLParam args(String... pairs) {
		HiATLParam param = new HiATLParam();
		// Pairs must come in an even count. With an odd count, the last name has no value and
		// pairs[i + 1] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
			param.put(pairs[i], pairs[i + 1]);
		return param;
	}

	public static String node(HiMessageContext ctx, String name) {
		return ctx.getCurrentMsg().getETFBody().getChildValue(name);
	}

	public static byte[] body(HiMessageContext ctx) {
		// This only works when the body is a HiByteBuffer. An ETF body makes the cast throw
		// ClassCastException.
		return ((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes();
	}
}
