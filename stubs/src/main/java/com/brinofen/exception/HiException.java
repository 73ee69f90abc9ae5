/*
 * Stand-in for the application-server platform's exception (the platform is not to be had).
 * The message is the platform code with its arguments.
 */
package com.brinofen.exception;

import com.brinofen.util.HiStringManager;

public class HiException extends Exception {
	private static final long serialVersionUID = 1L;

	public HiException(Throwable cause) {
		super(String.valueOf(cause), cause);
	}

	public HiException(String code, String arg) {
		super(HiStringManager.getManager().getString(code, arg));
	}

	public HiException(String code, String arg1, String arg2) {
		super(HiStringManager.getManager().getString(code, arg1, arg2));
	}

	public HiException(String code, String arg, Throwable cause) {
		super(HiStringManager.getManager().getString(code, arg), cause);
	}

	public String getAppMessage() {
		return getMessage();
	}
}
