package com.brinofen.mpp;

import java.util.zip.CRC32;

/**
 * CRC-32 of a byte array, as the POS frame handlers check it.
 */
public class HiCRCUtils {
	public static long getCRC32(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}
}
