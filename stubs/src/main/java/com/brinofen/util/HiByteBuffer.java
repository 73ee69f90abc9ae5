/*
 * Stand-in for the platform's byte buffer (the platform is not to be had).
 */
package com.brinofen.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

public class HiByteBuffer extends ByteArrayOutputStream {
	public HiByteBuffer(int size) {
		super(size);
	}

	public HiByteBuffer(byte[] bytes) {
		super(bytes.length);
		writeBytes(bytes);
	}

	public int length() {
		return count;
	}

	public byte[] getBytes() {
		return toByteArray();
	}

	public byte[] subbyte(int offset, int len) {
		Objects.checkFromIndexSize(offset, len, count);
		return Arrays.copyOfRange(buf, offset, offset + len);
	}

	public int indexOf(byte b, int from) {
		for (int i = Math.max(from, 0); i < count; i++)
			if (buf[i] == b)
				return i;
		return -1;
	}

	public HiByteBuffer append(byte b) {
		write(b);
		return this;
	}

	public HiByteBuffer append(byte[] bytes) {
		if (bytes != null)
			writeBytes(bytes);
		return this;
	}

	public HiByteBuffer append(String text) {
		return append(text.getBytes());
	}
}
