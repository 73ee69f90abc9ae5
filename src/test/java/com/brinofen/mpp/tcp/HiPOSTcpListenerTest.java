/*
 * Starts the POS listener from HiExampleHost on a free port and talks to it over a socket.
 * Requests are framed by HiPosRspHandler and carry a MAC made with the example POS key. A good
 * request must be answered with its TPDU halves swapped. A bad CRC or a bad MAC must get an empty
 * reply.
 */
package com.brinofen.mpp.tcp;

import static com.brinofen.HiTestSupport.body;
import static com.brinofen.HiTestSupport.context;
import static com.brinofen.HiTestSupport.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinofen.example.HiExampleHost;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmUtilshsm;
import com.brinofen.mpp.handler.HiPosRspHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.net.Socket;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

public class HiPOSTcpListenerTest {
	private static final byte[] DATA = "0200 pay 100".getBytes();

	/**
	 * Adds the STX, length and CRC frame that the listener reads.
	 */
	private static byte[] frame(byte[] data) throws HiException {
		HiMessageContext ctx = context(new HiByteBuffer(data));
		new HiPosRspHandler().process(ctx);
		return body(ctx);
	}

	/** Sends the last two CRC bytes apart from the rest, as a slow network may. */
	private static byte[] exchange(int port, byte[] request) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The first write holds back the last two bytes, so the listener has to wait for the
			// rest of the frame.
			socket.getOutputStream().write(request, 0, request.length - 2);
			Thread.sleep(200);
			socket.getOutputStream().write(request, request.length - 2, 2);
			// Closing the output tells the listener the request is complete. readAllBytes then
			// returns whatever it sent before closing, which is empty when it answers nothing.
			socket.shutdownOutput();
			return socket.getInputStream().readAllBytes();
		}
	}

	@Test
	public void framedMessageIsAnsweredAndBadOnesAreNot() throws Exception {
		HiMessageContext ctx = context(new HiETF());
		// Port 0 lets the system pick a free port, and startPos returns the one it bound.
		int port = HiExampleHost.startPos(0);
		HiATLParam key = HiExampleHost.posKey();
		// bData is hex, so DATA is hex-encoded before the MAC is made.
		key.put("bData", HiConvHelper.bcd2AscStr(DATA));
		new HiHsmUtilshsm().HSMGenerateMac(key, ctx);
		byte[] mac = HiConvHelper.ascStr2Bcd(node(ctx, "Mac_HEX1"));
		byte[] message = ArrayUtils.addAll(DATA, mac);

		byte[] reply = exchange(port, frame(ArrayUtils.addAll(new byte[] { 0x60, 0, 1, 0, 2 }, message)));
		assertArrayEquals(frame(ArrayUtils.addAll(new byte[] { 0x60, 0, 2, 0, 1 }, message)), reply);

		byte[] badCrc = frame(ArrayUtils.addAll(new byte[] { 0x60, 0, 1, 0, 2 }, message));
		badCrc[badCrc.length - 1] ^= 1;
		assertEquals(0, exchange(port, badCrc).length);
		// DATA.length indexes the first MAC byte, so this breaks the MAC while the frame's CRC
		// stays correct.
		message[DATA.length] ^= 1;
		assertEquals(0, exchange(port, frame(ArrayUtils.addAll(new byte[] { 0x60, 0, 1, 0, 2 }, message))).length);
	}
}
