/*
 * Stand-in for the platform's socket helper (the platform is not to be had): messages preceded by
 * their length in preLen bytes, "bin" big-endian binary, otherwise ASCII decimal digits.
 */
package com.brinofen.protocol.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HiSocketUtil {
	/** Reads one message into out and returns its length, or -1 at the end of the stream. */
	public static int read(InputStream in, OutputStream out, int preLen, String preLenType) throws IOException {
		byte[] head = in.readNBytes(preLen);
		if (head.length == 0)
			return -1;
		if (head.length < preLen)
			throw new EOFException("length of " + preLen + " bytes not received");
		int len = 0;
		if ("bin".equalsIgnoreCase(preLenType))
			for (byte b : head)
				len = (len << 8) | (b & 0xFF);
		else
			len = Integer.parseInt(new String(head, StandardCharsets.US_ASCII).trim());
		byte[] data = in.readNBytes(len);
		if (data.length < len)
			throw new EOFException("data is not receive completed:(" + len + "," + data.length + ")");
		out.write(data);
		return len;
	}

	/** Writes data after its length in preLen bytes; with preLen 0, the data alone. */
	public static void write(OutputStream out, byte[] data, int preLen, String preLenType) throws IOException {
		if (preLen > 0) {
			if ("bin".equalsIgnoreCase(preLenType))
				for (int i = preLen - 1; i >= 0; i--)
					out.write(data.length >>> (8 * i));
			else
				out.write(String.format("%0" + preLen + "d", data.length).getBytes(StandardCharsets.US_ASCII));
		}
		out.write(data);
		out.flush();
	}
}
