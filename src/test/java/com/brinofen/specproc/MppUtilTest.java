/*
 * Checks MppUtil's byte conversions as round trips. Local text goes to UTF-16 behind a 0x80 marker
 * and back. Binary numbers go to decimal text and back.
 */
package com.brinofen.specproc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brinofen.exception.HiException;
import com.brinofen.util.HiByteBuffer;

import org.junit.Test;

public class MppUtilTest {
	private final MppUtil util = new MppUtil();

	@Test
	public void utf16AndBack() throws HiException {
		HiByteBuffer utf16 = util.convert2UTF16(new HiByteBuffer("ab".getBytes()), null);
		// 0x80 marks UTF-16, and each character then takes 2 bytes with the high byte first.
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 'a', 0, 'b' }, utf16.getBytes());
		assertEquals("ab", util.convert2Local(utf16, null).toString());
		HiByteBuffer local = new HiByteBuffer("ab".getBytes());
		// A body without the marker is returned as the same object.
		assertSame(local, util.convert2Local(local, null));
		assertArrayEquals(new byte[] { (byte) 0x80, 'a' }, util.addByte(new HiByteBuffer("a".getBytes()), null).getBytes());
	}

	@Test
	public void decimalAndBack() {
		HiByteBuffer dec = util.str2dec(new HiByteBuffer(new byte[] { 0x01, 0x2C }), null);
		// 0x01 0x2C is 1 × 256 + 44 = 300.
		assertEquals("300", dec.toString());
		assertArrayEquals(new byte[] { 0x01, 0x2C }, util.dec2str(dec, null).getBytes());
		// dec2str uses as few bytes as the value needs, so 15 fits in one.
		assertArrayEquals(new byte[] { 0x0F }, util.dec2str(new HiByteBuffer("15".getBytes()), null).getBytes());
	}
}
