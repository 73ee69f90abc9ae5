/*
 * Byte-level field conversions. A leading 0x80 byte marks UTF-16BE text, and convert2Local
 * reverses convert2UTF16. str2dec and dec2str switch between hex-digit bytes and decimal text.
 */
package com.brinofen.specproc;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.ArrayUtils;

public class MppUtil {
	public HiByteBuffer addByte(HiByteBuffer buf, HiMessageContext ctx) {
		HiByteBuffer bb = new HiByteBuffer(buf.length() + 1);
		bb.append((byte) 0x80);
		bb.append(buf.getBytes());
		return bb;
	}

	public HiByteBuffer convert2UTF16(HiByteBuffer buf, HiMessageContext ctx)
			throws HiException {
		HiByteBuffer bb = new HiByteBuffer(buf.length() + 1);
		bb.append((byte) 0x80);
		byte[] bs = buf.getBytes();
		// The raw bytes are decoded with the platform default charset before they are re-encoded
		// as UTF-16BE.
		String text = new String(bs);
		try {
			bs = text.getBytes("UTF-16BE");
		} catch (UnsupportedEncodingException e) {
			throw new HiException(e);
		}
		bb.append(bs);
		return bb;
	}

	public HiByteBuffer convert2Local(HiByteBuffer buf, HiMessageContext ctx)
			throws HiException {
		HiByteBuffer bb = new HiByteBuffer(buf.length());
		byte[] bs = buf.getBytes();
		// 0x80 marker written by addByte/convert2UTF16
		if (bs[0] == (byte) 0x80) {
			bs = ArrayUtils.remove(bs, 0);
			try {
				String text = new String(bs, "UTF-16BE");
				bs = text.getBytes();
			} catch (UnsupportedEncodingException e) {
				throw new HiException(e);
			}
			bb.append(bs);
			return bb;
		} else {
			return buf;
		}
	}

	public HiByteBuffer str2dec(HiByteBuffer buf, HiMessageContext ctx) {
		HiByteBuffer bb = new HiByteBuffer(buf.length() * 2);
		// Example: bytes 0x01 0x2C become the hex text 012C, the value 300, and the output text
		// 300.
		long l = Long.parseLong(HiConvHelper.bcd2AscStr(buf.getBytes()), 0x10);
		bb.append(String.valueOf(l));
		return bb;
	}

	public HiByteBuffer dec2str(HiByteBuffer buf, HiMessageContext ctx) {
		HiByteBuffer bb = new HiByteBuffer(buf.length());
		long l = Long.parseLong(buf.toString());
		String str = Long.toString(l, 16);
		// Example: 300 becomes 12c, which is padded to 012c so it packs into whole bytes.
		if (str.length() % 2 != 0)
			str = '0' + str;
		bb.append(HiConvHelper.ascStr2Bcd(str));
		return bb;
	}
}
