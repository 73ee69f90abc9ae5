package com.brinofen.mpp;

import CMSHSM.CMSAPI;

import com.brinofen.util.HiConvHelper;

import org.apache.commons.lang.StringUtils;

/**
 * MAC generation for HiSimRspHandler, from the hex text that HiHsmInfo keeps. The arguments are
 * turned into bytes as HiHsmUtilshsm.HsmMACGen does, so HiHsmUtilshsm.HsmMACVerify checks the MAC.
 */
public class HiHsmImplhsm {
	private CMSAPI cmshsm = new CMSAPI();

	public int HsmMACGen(int MkVer, int MkIndex, int MkDvsNum, String MkDvsData, int GCKEY_Flag, String GCDATA,
			String MacIvData, byte[] data, byte[] Mac) {
		byte[] gcData = toBytes(GCDATA);
		if (gcData.length < 8)
			gcData = HiHsmUtilshsm.fillMacData(gcData);
		byte[] macData = HiHsmUtilshsm.fillMacData(data);
		return cmshsm.HsmMACGen(MkVer, MkIndex, MkDvsNum, toBytes(MkDvsData), GCKEY_Flag, gcData,
				toBytes(MacIvData), macData.length, macData, Mac);
	}

	// null or empty gives 8 zero bytes
	private static byte[] toBytes(String hex) {
		return StringUtils.isEmpty(hex) ? new byte[8] : HiConvHelper.ascStr2Bcd(hex);
	}
}
