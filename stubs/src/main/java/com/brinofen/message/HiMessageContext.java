/*
 * Stand-in for the platform's message context (the platform is not to be had).
 */
package com.brinofen.message;

public class HiMessageContext extends HiContext {
	private HiMessage currentMsg;

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		currentMsg = msg;
	}
}
