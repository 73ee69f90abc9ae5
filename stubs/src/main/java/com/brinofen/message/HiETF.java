/*
 * Stand-in for the platform's ETF message tree (the platform is not to be had): named text nodes.
 */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiETF {
	private final Map<String, String> nodes = new HashMap<>();

	public void setGrandChildNode(String name, String value) {
		nodes.put(name, value);
	}

	public String getChildValue(String name) {
		return nodes.get(name);
	}
}
