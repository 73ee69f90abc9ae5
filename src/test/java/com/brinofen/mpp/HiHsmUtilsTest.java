/*
 * Tests HiHsmUtils against the same module calls that HiHsmUtilshsm makes. Each test builds its
 * arguments with mk from HiHsmUtilshsmTest, which sets MkVer 01, MkIndex 0A, MkDvsNum 1 and
 * GCKEY_Flag 0. It then checks the return codes and the ETF nodes or head items that each call
 * writes. Most tests feed a generated result into the matching verify or decrypt call.
 */
package com.brinofen.mpp;

import static com.brinofen.HiTestSupport.args;
import static com.brinofen.HiTestSupport.context;
import static com.brinofen.HiTestSupport.node;
import static com.brinofen.mpp.HiHsmUtilshsmTest.mk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.common.HiHsmInfo;

import org.junit.Test;

public class HiHsmUtilsTest {
	private final HiHsmUtils hsm = new HiHsmUtils();
	/**
	 * Field initializers run once per test, so every test gets its own empty ETF context as the
	 * current one.
	 */
	private final HiMessageContext ctx = context(new HiETF());

	@Test
	public void sha1OfData() throws HiException {
		assertEquals(0, hsm.HSMSha_1(args("Data", "abc"), ctx));
		// With no Node argument, HiHsmUtils writes the digest to node HASH as uppercase hex.
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", node(ctx, "HASH"));
	}

	@Test
	public void importKeyAsTheCmsModuleGivesIt() throws HiException {
		HiATLParam param = mk("MkDvsNum", "0", "CckVer", "02", "CckIndex", "01", "CckDvsNum", "0", "KeyHeader", "AB",
				"MacHeader", "CD", "GCDATA", "0102030405060708090A");
		// The same arguments go through both utility classes. The CDat_HEX and MAC_HEX results
		// must match, so the two import paths have to stay in step.
		assertEquals(0, hsm.HsmImportKey(param, ctx));
		HiMessageContext other = context(new HiETF());
		assertEquals(0, new HiHsmUtilshsm().HsmImportKey(param, other));
		// CDat_LEN counts bytes, not hex digits. The value is 17 bytes, and the first of them is
		// the KeyHeader byte AB.
		assertEquals("17", node(ctx, "CDat_LEN"));
		assertEquals(node(other, "CDat_HEX"), node(ctx, "CDat_HEX"));
		assertEquals(node(other, "MAC_HEX"), node(ctx, "MAC_HEX"));
	}

	@Test
	public void macGenThenVerify() throws HiException {
		// mk sets MkDvsNum 1, so the MAC key is diversified with data built from the ETF node
		// BR_FLG. That node must exist before the call.
		ctx.getCurrentMsg().getETFBody().setGrandChildNode("BR_FLG", "11");
		assertEquals(0, hsm.HsmMACGen(mk("MACdata", "1122334455"), ctx));
		String mac = node(ctx, "MAC_HEX");
		assertEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334455", "MAC", mac), ctx));
		// A MAC is 4 bytes, shown as 8 hex digits, because CMSAPI keeps only the first 4 bytes of
		// the full MAC.
		assertNotEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334455", "MAC", "00000000"), ctx));
		// An explicit MkDvsData that differs from the one built from BR_FLG 11 changes the key, so
		// the same MAC no longer verifies.
		assertNotEquals(0, hsm.HsmMACVerify(mk("MACdata", "1122334455", "MAC", mac, "MkDvsData", "0000000000000012"), ctx));
		// An empty MkVer makes the call throw HiException rather than return a code.
		assertThrows(HiException.class, () -> hsm.HsmMACVerify(mk("MACdata", "11", "MkVer", ""), ctx));
	}

	@Test
	public void macGenInfoKeepsKeyAndDiversification() throws HiException {
		ctx.getCurrentMsg().getETFBody().setGrandChildNode("BR_FLG", "22");
		assertEquals(0, hsm.SetHsmMACGenInfo(mk("MacIvData", "0102030405060708"), ctx));
		// SetHsmMACGenInfo stores the key settings as a HiHsmInfo in head item MAC_GENINFO.
		// MkDvsData is BR_FLG 22 left-padded with zeros to 16 hex digits.
		HiHsmInfo info = (HiHsmInfo) ctx.getCurrentMsg().getObjectHeadItem("MAC_GENINFO");
		assertEquals("0000000000000022", info.MkDvsData);
		assertEquals("0102030405060708", info.MacIvData);
	}

	@Test
	public void encryptThenDecrypt() throws HiException {
		// hello world is 11 bytes and encrypts to 16. Alg_Flag 0 decrypts it back to the text
		// followed by 5 zero bytes, so the zero padding stays in the output.
		assertEquals(0, hsm.HsmDataEncryptDecrypt(mk("MkDvsNum", "0", "Alg_Flag", "1", "Alg_ID", "1", "INdata", "hello world"), ctx));
		assertEquals("16", node(ctx, "ODat_LEN"));
		String cipher = node(ctx, "ODat_HEX");
		assertEquals(0, hsm.HsmDataEncryptDecrypt(mk("MkDvsNum", "0", "Alg_Flag", "0", "Alg_ID", "1", "INdata", cipher), ctx));
		assertEquals("68656C6C6F20776F726C640000000000", node(ctx, "ODat_HEX"));
	}

	@Test
	public void kekWorkingKeyAndPosMac() throws HiException {
		// iKEKLen 0 is refused with an exception, not a return code.
		assertThrows(HiException.class, () -> hsm.HSMGenerateKEK(args("iKEKLen", "0"), ctx));
		assertEquals(0, hsm.HSMGenerateKEK(args("iKEKLen", "2"), ctx));
		// 32 hex digits is a 16-byte KEK for iKEKLen 2.
		assertEquals(32, node(ctx, "KEK_HEX1").length());
		assertEquals(0, hsm.HSMGenerateWorkingKey(args("iKeyLen", "2", "iKeyType", "1", "iKEKLen", "2",
				"bKEKUndLMK", node(ctx, "KEK_HEX1")), ctx));
		String mak = node(ctx, "WK_HEX1");
		assertEquals(0, hsm.HSMGenerateMac(args("iKeyLen", "2", "iAlg", "1", "Mak", mak, "bData", "ABCDEFGH"), ctx));
		String mac = node(ctx, "Mac_HEX1");
		// HiHsmUtils.HSMVerifyMac reads the data from head item MAC_DATA, not from an argument.
		// Swapping that item to ABCDWXYZ must break the check.
		ctx.getCurrentMsg().setHeadItem("MAC_DATA", "ABCDEFGH".getBytes());
		assertEquals(0, hsm.HSMVerifyMac(args("iKeyLen", "2", "iAlg", "1", "Mak", mak, "bMac", mac), ctx));
		ctx.getCurrentMsg().setHeadItem("MAC_DATA", "ABCDWXYZ".getBytes());
		assertNotEquals(0, hsm.HSMVerifyMac(args("iKeyLen", "2", "iAlg", "1", "Mak", mak, "bMac", mac), ctx));
		// iKEKLen 3 with the 16-byte KEK from above returns a nonzero code instead of throwing.
		assertNotEquals(0, hsm.HSMGenerateWorkingKey(args("iKeyLen", "2", "iKeyType", "1", "iKEKLen", "3",
				"bKEKUndLMK", node(ctx, "KEK_HEX1")), ctx));
	}
}
