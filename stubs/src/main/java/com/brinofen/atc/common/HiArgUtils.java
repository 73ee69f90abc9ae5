/*
 * Stand-in for the platform's argument helper (the platform is not to be had).
 */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {
	public static String getStringNotNull(HiATLParam param, String name) throws HiException {
		String value = param.get(name);
		if (value == null || value.isEmpty())
			throw new HiException("220026", name);
		return value;
	}
}
