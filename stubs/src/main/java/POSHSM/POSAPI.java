/*
 * Stand-in for the POS security module's client library: the device is not to be had. A plain
 * software module on javax.crypto (DESede). A key "under the LMK" is the key encrypted (ECB) with
 * the local master key LMK below, fixed in this stand-in: 0123456789ABCDEF FEDCBA9876543210.
 * A MAC is the last block of the DESede-CBC encryption of the data, zero-padded to whole blocks.
 * Codes: 0 done, REFUSED for input the device would refuse, BAD_MAC when a MAC does not verify.
 * The CMSAPI and EMClient stand-ins use the helpers here.
 */
package POSHSM;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.ArrayUtils;

public class POSAPI {
	public static final byte[] LMK = HexFormat.of().parseHex("0123456789ABCDEFFEDCBA9876543210");
	public static final int REFUSED = 1, BAD_MAC = 2;
	private static final SecureRandom RANDOM = new SecureRandom();

	public interface Op {
		int run() throws Exception;
	}

	/** Runs a device operation; input it cannot take gives REFUSED. */
	public static int call(Op op) {
		try {
			return op.run();
		} catch (Exception e) {
			return REFUSED;
		}
	}

	/** DESede with a key of 8, 16 or 24 bytes; CBC with the first 8 bytes of iv, ECB without iv. */
	public static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		if (key.length == 0 || key.length > 24 || key.length % 8 != 0)
			throw new InvalidKeyException("key length " + key.length);
		SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(ArrayUtils.addAll(key, ArrayUtils.addAll(key, key)), 24), "DESede");
		Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
		if (iv == null)
			cipher.init(mode, spec);
		else
			cipher.init(mode, spec, new IvParameterSpec(iv, 0, 8));
		return cipher.doFinal(data);
	}

	public static byte[] mac(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		byte[] out = crypt(Cipher.ENCRYPT_MODE, key, iv, Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/** 0 when given (4 to 8 bytes) is the start of mac. */
	public static int verify(byte[] mac, byte[] given) {
		boolean ok = given.length >= 4 && given.length <= 8 && Arrays.equals(mac, 0, given.length, given, 0, given.length);
		return ok ? 0 : BAD_MAC;
	}

	/** The first len bytes of data; refused when data holds fewer. */
	public static byte[] head(byte[] data, int len) {
		Objects.checkFromIndexSize(0, len, data.length);
		return Arrays.copyOf(data, len);
	}

	/** Fills the whole of out from the start of bytes. */
	public static void put(byte[] bytes, byte[] out) {
		System.arraycopy(bytes, 0, out, 0, out.length);
	}

	private static byte[] newKey(int lenCode) {
		if (lenCode < 1 || lenCode > 3)
			throw new IllegalArgumentException("key length code " + lenCode);
		byte[] key = new byte[lenCode * 8];
		RANDOM.nextBytes(key);
		return key;
	}

	private static byte[] underLmk(int mode, byte[] key) throws GeneralSecurityException {
		return crypt(mode, LMK, null, key);
	}

	private static byte[] posMac(int iKeyLen, byte[] bCipherMAKUndLMK, int iDataLen, byte[] bData) throws GeneralSecurityException {
		if (bCipherMAKUndLMK.length != iKeyLen * 8)
			throw new InvalidKeyException("MAK length");
		return mac(underLmk(Cipher.DECRYPT_MODE, bCipherMAKUndLMK), new byte[8], head(bData, iDataLen));
	}

	public int HSMGenerateKEK(int iKEKLen, byte[] bCipherKEKUndLMK, byte[] bPlainKEK) {
		return call(() -> {
			byte[] kek = newKey(iKEKLen);
			put(underLmk(Cipher.ENCRYPT_MODE, kek), bCipherKEKUndLMK);
			put(kek, bPlainKEK);
			return 0;
		});
	}

	public int HSMGenerateWorkingKey(int iKeyLen, int iKeyType, int iKEKLen, byte[] bKEKUndLMK,
			byte[] bCipherKeyUndLMK, byte[] bCipherKeyUndKEK) {
		return call(() -> {
			if (bKEKUndLMK.length != iKEKLen * 8)
				return REFUSED;
			byte[] key = newKey(iKeyLen);
			put(underLmk(Cipher.ENCRYPT_MODE, key), bCipherKeyUndLMK);
			put(crypt(Cipher.ENCRYPT_MODE, underLmk(Cipher.DECRYPT_MODE, bKEKUndLMK), null, key), bCipherKeyUndKEK);
			return 0;
		});
	}

	public int HSMGenerateMac(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, int iDataLen, byte[] bData, byte[] bMac) {
		return call(() -> {
			put(posMac(iKeyLen, bCipherMAKUndLMK, iDataLen, bData), bMac);
			return 0;
		});
	}

	public int HSMVerifyMac(int iKeyLen, int iAlg, byte[] bCipherMAKUndLMK, byte[] bMac, int iDataLen, byte[] bData) {
		return call(() -> verify(posMac(iKeyLen, bCipherMAKUndLMK, iDataLen, bData), bMac));
	}
}
