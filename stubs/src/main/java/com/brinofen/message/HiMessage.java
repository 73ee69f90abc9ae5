/*
 * Stand-in for the platform's message (the platform is not to be had): head items by name and a
 * body, raw (HiByteBuffer) or ETF.
 */
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

public class HiMessage {
	private final Map<String, Object> head = new HashMap<>();
	private Object body;

	/** The platform's message id and type; nothing here reads them. */
	public HiMessage(String id, String type) {
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public HiETF getETFBody() {
		return body instanceof HiETF ? (HiETF) body : null;
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public void addHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	public String getHeadItem(String name) {
		Object value = head.get(name);
		return value == null ? null : value.toString();
	}
}
