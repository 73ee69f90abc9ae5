/*
 * Stand-in for the platform's conversions (the platform is not to be had): bytes to upper-case
 * hex and back.
 */
package com.brinofen.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HiConvHelper {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static String bcd2AscStr(byte[] bytes) {
		return HEX.formatHex(bytes);
	}

	public static byte[] ascStr2Bcd(String hex) {
		return HEX.parseHex(hex);
	}

	public static byte[] bcd2AscByte(byte[] bytes) {
		return bcd2AscStr(bytes).getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] ascByte2Bcd(byte[] hex) {
		return ascStr2Bcd(new String(hex, StandardCharsets.US_ASCII));
	}
}
