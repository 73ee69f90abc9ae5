/*
 * Tests the SIM request and response handlers with a 30-byte header made of the caller's number
 * padded with zero bytes. A response from HiSimRspHandler is parsed back by HiSimReqHandler and
 * its MAC is checked with HiHsmUtilshsm. The two handlers and the MAC calls must therefore agree
 * on the packet layout.
 */
package com.brinofen.mpp.handler;

import static com.brinofen.HiTestSupport.LOG;
import static com.brinofen.HiTestSupport.args;
import static com.brinofen.HiTestSupport.body;
import static com.brinofen.HiTestSupport.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmUtilshsm;
import com.brinofen.util.HiByteBuffer;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

public class HiSimHandlerTest {
	static final byte[] HEADER = Arrays.copyOf("13800138000".getBytes(), 30);
	/**
	 * The same values as the defaults in HiExampleHost.simKey.
	 */
	static final HiATLParam KEY = args("MkVer", "01", "MkIndex", "01", "MkDvsNum", "0", "GCKEY_Flag", "1");
	private final HiHsmUtilshsm hsm = new HiHsmUtilshsm();

	private HiMessageContext readBack(byte[] reply) throws HiException {
		HiMessageContext back = context(new HiByteBuffer(reply));
		HiSimReqHandler req = new HiSimReqHandler();
		req.setHeaderLen("31"); // the header and the reply's length byte
		req.setIsSms("no");
		req.process(back);
		return back;
	}

	@Test
	public void rspIsReadBackAndItsMacVerifies() throws HiException {
		HiMessageContext ctx = context(new HiByteBuffer(new byte[] { 0x11, 0x22 }));
		ctx.getCurrentMsg().setHeadItem("_SIMHD", new String(HEADER));
		ctx.getCurrentMsg().setHeadItem("_SIMCMD", "21");
		// Stores MAC_GENINFO so that the response handler appends a MAC.
		hsm.SetHsmMACGenInfo(KEY, ctx);
		HiSimRspHandler rsp = new HiSimRspHandler();
		rsp.setIsSms("no");
		rsp.process(ctx);
		byte[] reply = body(ctx);
		// After the header comes length byte 13, covering command 1 + length 2 + body 2 + 8
		// trailing bytes. Then command 21, the 2-byte length 10 (body 2 + 8), and the body. That
		// gives 30 + 6 + 8 = 44 bytes.
		assertArrayEquals(ArrayUtils.addAll(HEADER, new byte[] { 13, 0x21, 0, 10, 0x11, 0x22 }), Arrays.copyOf(reply, 36));
		assertEquals(44, reply.length);

		HiMessageContext back = readBack(reply);
		assertEquals("21", back.getCurrentMsg().getHeadItem("_SIMCMD"));
		assertArrayEquals(new byte[] { 0x11, 0x22 }, body(back));
		assertEquals(0, hsm.HsmMACVerify(KEY, back));

		// Byte 35 is the second body byte, since 30 + 1 + 1 + 2 = 34 is the first. Flipping it
		// must break the MAC.
		reply[35] ^= 1;
		assertNotEquals(0, hsm.HsmMACVerify(KEY, readBack(reply)));
	}

	@Test
	public void smsIsPassedRawBothWays() throws HiException {
		// When isSms is left unset, the packet is passed raw. The command reads as 90, and the
		// reply adds only a one-byte length, 5 for hello.
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(HEADER, "hello".getBytes())));
		HiSimReqHandler req = new HiSimReqHandler();
		req.setHeaderLen("30");
		req.process(ctx);
		assertEquals("90", ctx.getCurrentMsg().getHeadItem("_SIMCMD"));
		assertEquals("hello", new String(body(ctx)));
		new HiSimRspHandler().process(ctx);
		assertArrayEquals(ArrayUtils.addAll(HEADER, "\5hello".getBytes()), body(ctx));
	}

	@Test
	public void shortRequestIsRefused() {
		// The packet declares 3 bytes of data but carries none, so the handler throws with code
		// 231533.
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(HEADER, new byte[] { 0x21, 0, 3 })));
		HiSimReqHandler req = new HiSimReqHandler();
		req.setHeaderLen("30");
		req.setIsSms("no");
		HiException e = assertThrows(HiException.class, () -> req.process(ctx));
		assertEquals("231533[3, 4]", e.getAppMessage());
	}

	@Test
	public void textCommandIsReadAsText() throws HiException {
		// \0\10 is a 2-byte length of 8, matching the 8 characters after it.
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(HEADER, "AB\0\10randmac!".getBytes())));
		HiSimReqHandler req = new HiSimReqHandler();
		req.setHeaderLen("30");
		req.setIsSms("no");
		req.setCmdLen("2");
		req.setCmdDataType("asc");
		// With cmdLen 2 and cmdDataType asc, the command is read as the two characters AB.
		req.process(ctx);
		assertEquals("AB", ctx.getCurrentMsg().getHeadItem("_SIMCMD"));
	}

	@Test
	public void serverInitNeedsHeaderLen() throws HiException {
		HiSimReqHandler req = new HiSimReqHandler();
		// serverInit refuses a handler that has no header length set.
		assertThrows(HiException.class, () -> req.serverInit(new ServerEvent(LOG)));
		req.setHeaderLen("30");
		req.serverInit(new ServerEvent(LOG));
	}
}
