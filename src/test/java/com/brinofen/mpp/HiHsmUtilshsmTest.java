/*
 * Tests HiHsmUtilshsm, which takes its keys and data as hex or text arguments and writes its
 * results to ETF nodes and head items. mk supplies the shared master-key settings plus any extra
 * pairs a test adds, and HiHsmUtilsTest reuses it. Each test pairs a generating call with its
 * check, then changes one input to show that the check fails.
 */
package com.brinofen.mpp;

import static com.brinofen.HiTestSupport.args;
import static com.brinofen.HiTestSupport.context;
import static com.brinofen.HiTestSupport.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.common.HiHsmInfo;

import org.junit.Test;

public class HiHsmUtilshsmTest {
	private final HiHsmUtilshsm hsm = new HiHsmUtilshsm();
	private final HiMessageContext ctx = context(new HiETF());

	static HiATLParam mk(String... more) {
		HiATLParam param = args("MkVer", "01", "MkIndex", "0A", "MkDvsNum", "1", "GCKEY_Flag", "0");
		param.putAll(args(more));
		return param;
	}

	@Test
	public void sha1OfData() throws HiException {
		// The Node argument names the target node. HiHsmUtils writes to HASH instead.
		assertEquals(0, hsm.HSMSha_1(args("Data", "abc", "Node", "DIGEST"), ctx));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", node(ctx, "DIGEST"));
	}

	@Test
	public void importKeyGivesHeaderCipherAndMac() throws HiException {
		assertEquals(0, hsm.HsmImportKey(mk("MkDvsNum", "0", "CckVer", "02", "CckIndex", "01", "CckDvsNum", "0",
				"KeyHeader", "AB"), ctx));
		// 17 bytes whose hex begins with the KeyHeader byte AB. The MAC is 4 bytes, so MAC_HEX has
		// 8 hex digits.
		assertEquals("17", node(ctx, "CDat_LEN"));
		assertEquals("AB", node(ctx, "CDat_HEX").substring(0, 2));
		assertEquals(8, node(ctx, "MAC_HEX").length());
	}

	@Test
	public void macGenThenVerify() throws HiException {
		ctx.getCurrentMsg().getETFBody().setGrandChildNode("BR_FLG", "11");
		assertEquals(0, hsm.HsmMACGen(mk("MACdata", "1122334455", "GCDATA", "01020304"), ctx));
		String mac = node(ctx, "MAC_HEX");
		assertEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334455", "GCDATA", "01020304", "MAC", mac), ctx));
		assertNotEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334455", "GCDATA", "01020304", "MAC", "00000000"), ctx));
		assertNotEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334466", "GCDATA", "01020304", "MAC", mac), ctx));
		assertNotEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334455", "GCDATA", "01020305", "MAC", mac), ctx));
	}

	@Test
	public void diversificationNeedsEtfNodes() {
		// MkDvsNum 1 with no BR_FLG node set makes the call throw, and the application message
		// starts with code 220026.
		HiException e = assertThrows(HiException.class, () -> hsm.HsmMACGen(mk("MACdata", "11"), ctx));
		assertEquals("220026", e.getAppMessage().substring(0, 6));
		// With no MACdata the call throws, even though MkDvsNum 0 needs no ETF nodes.
		assertThrows(HiException.class, () -> hsm.HsmMACGen(mk("MkDvsNum", "0"), ctx));
	}

	@Test
	public void macGenInfoKeepsKeyAndDiversification() throws HiException {
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		etf.setGrandChildNode("BR_FLG", "11");
		etf.setGrandChildNode("EWT_ID", "A0000003330101AABBCCDDEEFF0011");
		// MkDvsNum 2 builds two 8-byte blocks. The first is BR_FLG zero-padded to 16 digits. The
		// second is 01 followed by BBCCDDEEFF0011, the last 7 bytes of EWT_ID. GCDATA and MkIndex
		// are kept as the given text.
		assertEquals(0, hsm.SetHsmMACGenInfo(mk("MkDvsNum", "2", "GCDATA", "1234"), ctx));
		HiHsmInfo info = (HiHsmInfo) ctx.getCurrentMsg().getObjectHeadItem("MAC_GENINFO");
		assertEquals("0000000000000011" + "01" + "BBCCDDEEFF0011", info.MkDvsData);
		assertEquals("1234", info.GCDATA);
		assertEquals("0A", info.MkIndex);
	}

	@Test
	public void encryptThenDecrypt() throws HiException {
		// hello is 5 bytes and encrypts to 8. Decrypting gives 68656C6C6F then 800000, so the
		// padding here is 80 followed by zeros and it stays in the output.
		assertEquals(0, hsm.HsmDataEncryptDecrypt(mk("MkDvsNum", "0", "Alg_Flag", "1", "Alg_ID", "1", "INdata", "hello"), ctx));
		assertEquals("8", node(ctx, "ODat_LEN"));
		String cipher = node(ctx, "ODat_HEX");
		// Alg_Flag 2 decrypts, because CMSAPI encrypts only for flag 1.
		assertEquals(0, hsm.HsmDataEncryptDecrypt(mk("MkDvsNum", "0", "Alg_Flag", "2", "Alg_ID", "1", "INdata", cipher), ctx));
		assertEquals("68656C6C6F800000", node(ctx, "ODat_HEX"));
		// A 2-byte input fails to decrypt and gives a nonzero code.
		assertNotEquals(0, hsm.HsmDataEncryptDecrypt(mk("MkDvsNum", "0", "Alg_Flag", "2", "Alg_ID", "1", "INdata", "0102"), ctx));
	}

	@Test
	public void kekWorkingKeyAndPosMac() throws HiException {
		// iKEKLen 4 is refused with an exception.
		assertThrows(HiException.class, () -> hsm.HSMGenerateKEK(args("iKEKLen", "4"), ctx));
		assertEquals(0, hsm.HSMGenerateKEK(args("iKEKLen", "2"), ctx));
		// Generation fills both KEK_HEX1 and KEK_HEX2. The working key below is made under
		// KEK_HEX1.
		assertEquals(32, node(ctx, "KEK_HEX2").length());
		assertEquals(0, hsm.HSMGenerateWorkingKey(args("iKeyLen", "2", "iKeyType", "1", "iKEKLen", "2",
				"bKEKUndLMK", node(ctx, "KEK_HEX1")), ctx));
		String mak = node(ctx, "WK_HEX1");
		assertEquals(0, hsm.HSMGenerateMac(args("iKeyLen", "2", "iAlg", "1", "Mak", mak, "bData", "0102030405"), ctx));
		String mac = node(ctx, "Mac_HEX1");
		// Here the data comes in the bData argument, whereas HiHsmUtils.HSMVerifyMac reads head
		// item MAC_DATA.
		assertEquals(0, hsm.HSMVerifyMac(args("iKeyLen", "2", "iAlg", "1", "Mak", mak, "bData", "0102030405", "bMac", mac), ctx));
		assertNotEquals(0, hsm.HSMVerifyMac(args("iKeyLen", "2", "iAlg", "1", "Mak", mak, "bData", "0102030406", "bMac", mac), ctx));
		// iKeyLen 3 gives a nonzero code rather than an exception.
		assertNotEquals(0, hsm.HSMGenerateMac(args("iKeyLen", "3", "iAlg", "1", "Mak", mak, "bData", "01"), ctx));
	}
}
