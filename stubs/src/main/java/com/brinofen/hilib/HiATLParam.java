/*
 * Stand-in for the platform's script-function arguments (the platform is not to be had): the
 * named arguments, filled by the host with put.
 */
package com.brinofen.hilib;

import java.util.HashMap;

public class HiATLParam extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
