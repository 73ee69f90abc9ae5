/*
 * Builds the outgoing SIM response body from the current body and head items. process passes
 * command "99" through and otherwise takes the header from the headerName item. When paraDataType
 * is 1 it packs the body's hex text into bytes. An SMS reply (nCmdNm) is written as header, a
 * one-byte length and the data. Any other reply is packed by packCmdAndParam as command, length
 * and parameters; when isDoMac allows, genMac then appends random data and a MAC, and the header
 * goes in front with a one-byte length. getFitHeadLen encodes every length as fixed-width hex BCD.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmImplhsm;
import com.brinofen.mpp.common.HiHsmInfo;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.security.SecureRandom;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class HiSimRspHandler extends HiAbstractSimHandler {
	private HiHsmImplhsm hsm = new HiHsmImplhsm();
	/**
	 * A single static SecureRandom draws random digits whenever the key info carries no GCDATA.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer plainBuffer= (HiByteBuffer)msg.getBody();

		if (log.isInfoEnabled()) {
			log.info(sm.getString("HiSimRspHandler.parser0"));
		}
		String cmdType = msg.getHeadItem(cmdName);

		// command 99 is passed through unchanged
		if (StringUtils.equals(cmdType, "99")) {
			if (log.isInfoEnabled())
				log.info(sm.getString("HiSimRspHandler.parsered"));
			return;
		}
		byte[] retBytes = null;
		byte[] hdBytes = null;
		byte[] plainBytes = null;

		HiByteBuffer retBuffer = null;

		// check if need receive headerName
		if (needHeader) {
			String header = msg.getHeadItem(headerName);
			// getHeader in HiSimReqHandler stores this item; without it the reply cannot be
			// framed.
			if (header == null) {
				throw new HiException("231540", headerName);
			}
			hdBytes = header.getBytes();

			if (log.isInfoEnabled()) {
				log.info(sm.getString("HiSimRspHandler.parser1", header));
			}
		}

		plainBytes = plainBuffer.getBytes();
		if (paraDataType == 1) {
			// This reverses the bcd2AscByte step that HiSimReqHandler applies to request
			// parameters.
			plainBytes = HiConvHelper.ascByte2Bcd(plainBytes);

		}

		if (isSms && StringUtils.equalsIgnoreCase(cmdType, nCmdNm)) {
			retBuffer= new HiByteBuffer(128);
			if (needHeader) {
				// A width of 1 means a single length byte, so data over 255 bytes throws 231541.
				byte[] lenBytes = getFitHeadLen(plainBytes.length, 1);
				retBuffer.append(ArrayUtils.addAll(hdBytes, lenBytes));
			}
			retBuffer.append(plainBytes);
		} else {
			// pack command, length and parameters
			retBytes = packCmdAndParam(msg, plainBytes);

			// The header is not counted; the length covers command, length field, parameters and
			// any random data and MAC.
			int data_len = retBytes.length;

			byte[] macBytes = null;
			if (isDoMac(msg.getHeadItem(cmdName))) {
				macBytes = genMac(ctx, retBytes);
				data_len += macBytes.length;
			}

			if (needHeader) {
				// For example, 20 packed bytes plus 8 bytes from genMac give 28, which is written
				// as the length byte 0x1C.
				byte[] lenBytes = getFitHeadLen(data_len, 1);
				retBuffer= new HiByteBuffer(ArrayUtils.addAll(hdBytes, lenBytes));
			}
			else {
				retBuffer= new HiByteBuffer(256);
				
			}
			
			retBuffer.append(retBytes);
			// Random data and MAC come after the parameters, the same order
			// HiSimReqHandler.checkMac reads them in.
			retBuffer.append(macBytes);
		}

		msg.setBody(retBuffer);
		
		
		if (log.isInfoEnabled()) {
			log.info(sm.getString("HiSimRspHandler.parser2", HiConvHelper.bcd2AscStr(retBuffer.getBytes())));
			log.info(sm.getString("HiSimRspHandler.parsered"));
		}
	}

	private byte[] genMac(HiMessageContext ctx, byte[] plainBytes)
			throws HiException {
		byte[] retBytes = null;

		// The MAC key info must be placed in this head item by an earlier step in the flow.
		HiHsmInfo hsmInfo = (HiHsmInfo) ctx.getCurrentMsg().getObjectHeadItem(
				"MAC_GENINFO");

		if (hsmInfo == null) {
			log.error("Not Set any Mac key info for create Mac!");
			// The call returns 8 bytes in place of random data and MAC, and process still appends
			// them and counts them in the length.
			return new byte[8];
		}
		int ret = 0;
		// get random for generating MAC.

		String random;
		if (hsmInfo.GCDATA != null) {
			// Only the first 2*randomLen hex characters are used; for example, randomLen 4 gives 8
			// characters, which are 4 bytes.
			random = StringUtils.substring(hsmInfo.GCDATA, 0, (randomLen * 2));
		} else {
			// With letters off and numbers on, only the digits 0 to 9 are drawn; saving them in
			// GCDATA lets the HSM call use the same value that rdBytes encodes.
			random = RandomStringUtils.random(randomLen * 2, 0, 0, false,
					true, null, RANDOM);
			hsmInfo.GCDATA = random;
		}

		byte[] rdBytes =HiConvHelper.ascStr2Bcd( random);
		
		// MkVer and MkIndex are parsed as hex, so "0A" becomes 10, while MkDvsNum and GCKEY_Flag
		// are parsed as decimal.
		int MkVer = Integer.parseInt(hsmInfo.MkVer, 16);
		int MkIndex = Integer.parseInt(hsmInfo.MkIndex, 16);
		String strMacIvData = null;
		byte[] Mac = new byte[4];
		try {
			if(log.isDebugEnabled())
				log.debug("Input MACGEN=>MkVer[" + MkVer + "]MkIndex["
						+ MkIndex + "]MkDvsNum[" + hsmInfo.MkDvsNum + "]MkDvsData["
						+ hsmInfo.MkDvsData + "]GCKEY_Flag["
						+ hsmInfo.GCKEY_Flag + "]GCDATA[" + hsmInfo.GCDATA + "]MacIvData["
						+ strMacIvData + "]Mac_Data["
						+ HiConvHelper.bcd2AscStr(plainBytes) + "]");
			// HsmMACGen fills the 4-byte Mac array; its return code is only logged, and any
			// exception is wrapped in HiException.
			ret = hsm.HsmMACGen( MkVer, MkIndex, Integer
					.parseInt(hsmInfo.MkDvsNum), hsmInfo.MkDvsData, Integer
					.parseInt(hsmInfo.GCKEY_Flag), hsmInfo.GCDATA,
					strMacIvData, plainBytes, Mac);
		} catch (Exception e) {
			throw new HiException(e);
		}

		// result is the random data followed by the MAC
		retBytes = ArrayUtils.addAll(rdBytes, Mac);

		if (log.isInfoEnabled()) {
			log.info("random and mac[" + ret+"]:"+ HiConvHelper.bcd2AscStr(retBytes));
		}
		
		return retBytes;
	}

	private byte[] packCmdAndParam(HiMessage msg, byte[] plainBytes)
			throws HiException {
		// 1.get cmd and deal with cmd
		String cmd = msg.getHeadItem(cmdName);
		byte[] bytes = null;
		if (cmd == null)
			throw new HiException("231540", cmdName);
		if ((cmd.length() % 2) != 0)
			cmd = '0' + cmd;
		bytes = HiConvHelper.ascStr2Bcd( cmd);
		// calculate the parameter len
		int plainLen = plainBytes.length;
		if (isDoMac(cmd)) {
			// The length field counts the random data and MAC that process appends later, matching
			// HiSimReqHandler subtracting macLen+randomLen.
			plainLen += randomLen + macLen;
		}
		bytes = ArrayUtils.addAll(bytes, getFitHeadLen(plainLen, paraHeadLen));
		// 2.add the parameter
		bytes = ArrayUtils.addAll(bytes, plainBytes);
		if (log.isInfoEnabled())
			log.info(sm.getString("HiSimRspHandler.packCmdAndParam0", new String(bytes)));
		return bytes;
	}

	private byte[] getFitHeadLen(int len, int headLen) throws HiException {
		String strItemLen = Long.toString(len, 16);
		// pad to an even number of hex digits
		int itemHeadLen = strItemLen.length();
		if (itemHeadLen % 2 != 0)
			strItemLen = "0" + strItemLen;
		// For example, 300 with headLen 2 gives "12c", which becomes "012c" and then the bytes
		// 0x01 0x2C. 5 gives "05", padded to "0005". 300 with headLen 1 throws.
		if (itemHeadLen > headLen * 2)
			throw new HiException("231541", String.valueOf(itemHeadLen), String
					.valueOf(paraHeadLen));
		else if (itemHeadLen < headLen * 2) {
			strItemLen = StringUtils.leftPad(strItemLen, headLen * 2, "0");
		}
		return HiConvHelper.ascStr2Bcd( strItemLen);
	}
}
