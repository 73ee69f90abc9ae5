/*
 * Runs the POS and private-network handlers on hand-built byte bodies and checks the bytes they
 * leave behind. TPDU is a 5-byte prefix. In the reply its bytes 1-2 and 3-4 come back swapped, so
 * 60 00 01 00 02 becomes 60 00 02 00 01. A MAC is appended only after SetPosMacKeyInfo has stored
 * key settings.
 */
package com.brinofen.mpp.handler;

import static com.brinofen.HiTestSupport.args;
import static com.brinofen.HiTestSupport.body;
import static com.brinofen.HiTestSupport.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmUtils;
import com.brinofen.mpp.HiHsmUtilshsm;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

public class HiPosHandlerTest {
	/**
	 * The same text as the default Mak in HiExampleHost.posKey.
	 */
	static final String MAK = "0123456789ABCDEF0123456789ABCDEF";
	private static final byte[] TPDU = { 0x60, 0, 1, 0, 2 };
	private static final byte[] DATA = "0200 pay 100".getBytes();

	@Test
	public void rspFrameIsReadBackByReqHandler() throws HiException {
		HiMessageContext ctx = context(new HiByteBuffer(DATA));
		new HiPosRspHandler().process(ctx);
		byte[] frame = body(ctx);
		// The frame starts with STX (2) and a 2-byte length. For the 12 bytes of DATA that length
		// is 0, 12.
		assertArrayEquals(new byte[] { 2, 0, (byte) DATA.length }, Arrays.copyOf(frame, 3));
		// The request handler removes the framing and checks the trailing CRC, which gives DATA
		// back.
		new HiPosReqHandler().process(ctx);
		assertArrayEquals(DATA, body(ctx));

		frame[frame.length - 1] ^= 1;
		ctx.getCurrentMsg().setBody(new HiByteBuffer(frame));
		HiException e = assertThrows(HiException.class, () -> new HiPosReqHandler().process(ctx));
		assertEquals("231550[ CRC32 check error]", e.getAppMessage());
	}

	@Test
	public void preProcessThenGenMacSwapsTpduAndMacs() throws HiException {
		// The body is TPDU, then DATA, then an 8-byte zeroed MAC slot.
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(ArrayUtils.addAll(TPDU, DATA), new byte[8])));
		new HiHsmUtilshsm().SetPosMacKeyInfo(args("iKeyLen", "2", "iAlg", "1", "Mak", MAK), ctx);
		new HiPos8583PreProcess().process(ctx);
		// The preprocess step leaves DATA, without TPDU or MAC, in head item MAC_DATA for the MAC
		// step.
		assertArrayEquals(DATA, (byte[]) ctx.getCurrentMsg().getObjectHeadItem("MAC_DATA"));
		new HiPosGenMac().process(ctx);
		byte[] out = body(ctx);
		// The output is the swapped TPDU, then DATA, then a fresh MAC in the last 8 bytes.
		// HiHsmUtils verifies that MAC against MAC_DATA.
		assertArrayEquals(ArrayUtils.addAll(new byte[] { 0x60, 0, 2, 0, 1 }, DATA), Arrays.copyOf(out, 5 + DATA.length));
		String mac = HiConvHelper.bcd2AscStr(Arrays.copyOfRange(out, out.length - 8, out.length));
		assertEquals(0, new HiHsmUtils().HSMVerifyMac(args("iKeyLen", "2", "iAlg", "1", "Mak", MAK, "bMac", mac), ctx));
	}

	@Test
	public void genMacRefusedByTheModuleFails() throws HiException {
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(DATA, new byte[8])));
		// iKeyLen 1 is refused by the module, and HiPosGenMac reports that by throwing.
		new HiHsmUtilshsm().SetPosMacKeyInfo(args("iKeyLen", "1", "iAlg", "1", "Mak", MAK), ctx);
		assertThrows(HiException.class, () -> new HiPosGenMac().process(ctx));
	}

	@Test
	public void genMacWithoutKeyInfoOnlyRestoresTpdu() throws HiException {
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(TPDU, DATA)));
		new HiPos8583PreProcess().process(ctx);
		new HiPosGenMac().process(ctx);
		// With no MAC key settings stored, nothing is appended: only the swapped TPDU and DATA
		// remain.
		assertArrayEquals(ArrayUtils.addAll(new byte[] { 0x60, 0, 2, 0, 1 }, DATA), body(ctx));
	}

	@Test
	public void prvHandlersStripAndPrefixTenByteTpdu() throws HiException {
		// The private variants take a 10-byte TPDU and keep it in context property TPDU_DATA.
		byte[] tpdu = "0123456789".getBytes();
		HiMessageContext ctx = context(new HiByteBuffer(ArrayUtils.addAll(tpdu, DATA)));
		new HiPrv8583PreProcess().process(ctx);
		assertArrayEquals(DATA, body(ctx));
		assertArrayEquals(tpdu, (byte[]) ctx.getProperty("TPDU_DATA"));
		new HiPrv8583AftProcess().process(ctx);
		// The after-process step and HiPrvGenMac both prefix 10 zero bytes to the body.
		assertArrayEquals(ArrayUtils.addAll(new byte[10], DATA), body(ctx));
		ctx.getCurrentMsg().setBody(new HiByteBuffer(DATA));
		new HiPrvGenMac().process(ctx);
		assertArrayEquals(ArrayUtils.addAll(new byte[10], DATA), body(ctx));
	}

	@Test
	public void stmTextBecomesLong() throws HiException {
		HiMessageContext ctx = context(null);
		ctx.getCurrentMsg().setHeadItem("STM", "1700000000000");
		new HiSTMPreHandler().process(ctx);
		// The STM head item's text is replaced by a Long with the same value.
		assertEquals(1700000000000L, ctx.getCurrentMsg().getObjectHeadItem("STM"));
	}
}
