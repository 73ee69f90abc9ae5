/*
 * Stand-in for the card-management security module's client library: the device is not to be
 * had. A plain software module on the helpers of the POSAPI stand-in (DESede, local master key
 * LMK). The key of a version and index is derived from the LMK, then diversified by each 8-byte
 * block of the diversification data (DvsNum blocks) and of GCDATA; a block b derives
 * E(b) || E(b xor FF..) under the key before it. MACs are the first 4 bytes of POSAPI.mac.
 */
package CMSHSM;

import static POSHSM.POSAPI.call;
import static POSHSM.POSAPI.crypt;
import static POSHSM.POSAPI.head;
import static POSHSM.POSAPI.mac;
import static POSHSM.POSAPI.put;
import static POSHSM.POSAPI.verify;

import POSHSM.POSAPI;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.lang.ArrayUtils;

public class CMSAPI {
	private static byte[] derive(byte[] key, byte[] block) throws GeneralSecurityException {
		byte[] inverse = block.clone();
		for (int i = 0; i < inverse.length; i++)
			inverse[i] ^= (byte) 0xFF;
		return crypt(Cipher.ENCRYPT_MODE, key, null, ArrayUtils.addAll(block, inverse));
	}

	private static byte[] key(int ver, int index, int dvsNum, byte[] dvsData, int gcKeyFlag, byte[] gcData)
			throws GeneralSecurityException {
		if (gcKeyFlag != 0 && gcKeyFlag != 1)
			throw new InvalidParameterException("GCKEY_Flag " + gcKeyFlag);
		byte[] key = derive(POSAPI.LMK, ByteBuffer.allocate(8).putInt(ver).putInt(index).array());
		return diversify(diversify(key, head(dvsData, Math.max(dvsNum, 0) * 8)), gcData);
	}

	/** Derives once for each 8-byte block of data, a short last block zero-padded. */
	private static byte[] diversify(byte[] key, byte[] data) throws GeneralSecurityException {
		for (int i = 0; i < data.length; i += 8)
			key = derive(key, Arrays.copyOfRange(data, i, i + 8));
		return key;
	}

	public int HSMSha_1(int len, byte[] data, byte[] out) {
		return call(() -> {
			put(MessageDigest.getInstance("SHA-1").digest(head(data, len)), out);
			return 0;
		});
	}

	public int HsmImportKey(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int CckVer, int CckIndex,
			int CckDvsNum, byte[] CkDvsData, int GCKEY_Flag, byte[] GCDATA, int KeyHeaderLen, byte[] KeyHeader,
			byte[] MacIvData, int MacHeaderLen, byte[] MacHeader, int[] CipherDataLen, byte[] CipherData, byte[] Mac) {
		return call(() -> {
			byte[] mk = key(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA);
			byte[] cipher = crypt(Cipher.ENCRYPT_MODE, mk, null, key(CckVer, CckIndex, CckDvsNum, CkDvsData, 0, new byte[0]));
			byte[] out = ArrayUtils.addAll(ArrayUtils.subarray(KeyHeader, 0, KeyHeaderLen), cipher);
			System.arraycopy(out, 0, CipherData, 0, out.length);
			CipherDataLen[0] = out.length;
			put(mac(mk, MacIvData, ArrayUtils.addAll(ArrayUtils.subarray(MacHeader, 0, MacHeaderLen), cipher)), Mac);
			return 0;
		});
	}

	private static byte[] cmsMac(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag,
			byte[] GCDATA, byte[] MacIvData, int len, byte[] data) throws GeneralSecurityException {
		return mac(key(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA), MacIvData, head(data, len));
	}

	public int HsmMACGen(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag, byte[] GCDATA,
			byte[] MacIvData, int len, byte[] data, byte[] Mac) {
		return call(() -> {
			put(head(cmsMac(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, len, data), 4), Mac);
			return 0;
		});
	}

	public int HsmMACVerify(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag, byte[] GCDATA,
			byte[] MacIvData, int len, byte[] data, byte[] Mac) {
		return call(() -> verify(cmsMac(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, len, data), Mac));
	}

	/** Alg_Flag 1 encrypts, any other flag decrypts. */
	public int HsmDataEncryptDecrypt(int MkVer, int MkIndex, int MkDvsNum, byte[] MkDvsData, int GCKEY_Flag,
			byte[] GCDATA, int Alg_Flag, int Alg_ID, byte[] IvData, int len, byte[] in, int[] OutDataLen, byte[] OutData) {
		return call(() -> {
			byte[] out = crypt(Alg_Flag == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					key(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA), IvData, head(in, len));
			System.arraycopy(out, 0, OutData, 0, out.length);
			OutDataLen[0] = out.length;
			return 0;
		});
	}
}
