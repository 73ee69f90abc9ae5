/*
 * Stand-in for the platform's message reader/writer (the platform is not to be had).
 */
package com.brinofen.protocol.tcp;

import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class HiMessageInOut {
	private int preLen = 0;
	private String preLenType = "ascii";

	public int getSocketBuffer() {
		return 1024;
	}

	public int getPreLen() {
		return preLen;
	}

	public void setPreLen(int preLen) {
		this.preLen = preLen;
	}

	public String getPreLenType() {
		return preLenType;
	}

	/** Reads one message into msg; returns its length, 0 or less when there is none. */
	public abstract int read(InputStream in, HiMessage msg) throws IOException;

	public void write(OutputStream out, HiMessage msg) throws IOException {
		HiSocketUtil.write(out, ((HiByteBuffer) msg.getBody()).getBytes(), preLen, preLenType);
	}
}
