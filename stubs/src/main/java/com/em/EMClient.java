/*
 * Stand-in for the EM security-module client (the device is not to be had). It hands each call on
 * to the software modules of the CMSAPI and POSAPI stand-ins. Keys, MAKs and POS MACs travel as
 * hex text; text that is not hex reaches the module as no bytes and is refused there.
 */
package com.em;

import CMSHSM.CMSAPI;
import POSHSM.POSAPI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

public class EMClient {
	private static final EMClient INSTANCE = new EMClient();
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final CMSAPI cms = new CMSAPI();
	private final POSAPI pos = new POSAPI();

	public static EMClient getInstance() {
		return INSTANCE;
	}

	private static byte[] text(byte[] bytes) {
		return HEX.formatHex(bytes).getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] bytes(byte[] hexText) {
		try {
			return HEX.parseHex(new String(hexText, StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	public EMResult getHSMSha_1(byte[] data) {
		EMResult r = new EMResult();
		r.data = new byte[20];
		r.recode = cms.HSMSha_1(data.length, data, r.data);
		return r;
	}

	public EMResult getHsmImportKey(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int CckVer, int CckIndex,
			int CckDvsNum, byte[] CkDvsData, int GCKEY_Flag, byte[] GCDATA, byte[] KeyHeader, byte[] MacIvData,
			byte[] MacHeader) {
		EMResult r = new EMResult();
		int[] len = new int[1];
		r.data = new byte[256];
		r.mac = new byte[4];
		r.recode = cms.HsmImportKey(MkVer, MkIndex, MkDvsNum, MkDvsData, CckVer, CckIndex, CckDvsNum, CkDvsData,
				GCKEY_Flag, GCDATA, KeyHeader == null ? 0 : KeyHeader.length, KeyHeader, MacIvData,
				MacHeader == null ? 0 : MacHeader.length, MacHeader, len, r.data, r.mac);
		r.len = len[0];
		return r;
	}

	public EMResult getHsmMACGen(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag,
			byte[] GCDATA, byte[] MacIvData, byte[] MACdata) {
		EMResult r = new EMResult();
		r.mac = new byte[4];
		r.recode = cms.HsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, MACdata.length,
				MACdata, r.mac);
		return r;
	}

	public EMResult getHsmMACVerify(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag,
			byte[] GCDATA, byte[] MacIvData, byte[] MACdata, byte[] Mac) {
		EMResult r = new EMResult();
		r.recode = cms.HsmMACVerify(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData,
				MACdata.length, MACdata, Mac);
		return r;
	}

	public EMResult getHsmDataEncryptDecrypt(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag,
			byte[] GCDATA, int Alg_Flag, int Alg_ID, byte[] IvData, byte[] INdata) {
		EMResult r = new EMResult();
		int[] len = new int[1];
		byte[] out = new byte[INdata.length];
		r.recode = cms.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, Alg_Flag,
				Alg_ID, IvData, INdata.length, INdata, len, out);
		r.data = Arrays.copyOf(out, len[0]);
		return r;
	}

	public EMResult getHSMGenerateKEK(int iKEKLen) {
		EMResult r = new EMResult();
		byte[] lmkKek = new byte[Math.max(iKEKLen, 0) * 8], kek = new byte[lmkKek.length];
		r.recode = pos.HSMGenerateKEK(iKEKLen, lmkKek, kek);
		r.lmkKek = text(lmkKek);
		r.kek = text(kek);
		return r;
	}

	public EMResult getHSMGenerateWK(int iKeyLen, int iKeyType, int iKEKLen, byte[] bKEKUndLMK) {
		EMResult r = new EMResult();
		byte[] lmkWk = new byte[Math.max(iKeyLen, 0) * 8], kekWk = new byte[lmkWk.length];
		r.recode = pos.HSMGenerateWorkingKey(iKeyLen, iKeyType, iKEKLen, bytes(bKEKUndLMK), lmkWk, kekWk);
		r.lmkWk = text(lmkWk);
		r.kekWk = text(kekWk);
		return r;
	}

	public EMResult getHSMGenerateMAC(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, int iDataLen, byte[] bData) {
		EMResult r = new EMResult();
		byte[] mac = new byte[8];
		r.recode = pos.HSMGenerateMac(iKeyLen, iAlg, bytes(bCipherMAKUndLMK), iDataLen, bData, mac);
		r.data = text(mac);
		return r;
	}

	public EMResult getHSMGenerateVerify(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, byte[] bMac, int iDataLen,
			byte[] bData) {
		EMResult r = new EMResult();
		r.recode = pos.HSMVerifyMac(iKeyLen, iAlg, bytes(bCipherMAKUndLMK), bytes(bMac), iDataLen, bData);
		return r;
	}
}
