/*
 * Stand-in for the platform's ETF factory (the platform is not to be had).
 */
package com.brinofen.message;

public class HiETFFactory {
	public static HiETF createETF() {
		return new HiETF();
	}
}
