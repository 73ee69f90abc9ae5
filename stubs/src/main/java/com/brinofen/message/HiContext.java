/*
 * Stand-in for the platform's context (the platform is not to be had): named properties, and a
 * current context per thread.
 */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiContext {
	private static final ThreadLocal<HiContext> CURRENT = ThreadLocal.withInitial(HiContext::new);
	private final Map<String, Object> properties = new HashMap<>();

	public static HiContext getCurrentContext() {
		return CURRENT.get();
	}

	public static void setCurrentContext(HiContext ctx) {
		CURRENT.set(ctx);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
