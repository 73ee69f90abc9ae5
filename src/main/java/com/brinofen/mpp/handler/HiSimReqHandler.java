package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.ByteArrayInputStream;

import org.apache.commons.lang.ArrayUtils;

/*
 * Handler for SIM request messages. It reads the optional header, the command
 * type and the parameter data, and for commands that need a MAC it collects
 * the random data, the MAC value and the MAC input data into head items.
 */
public class HiSimReqHandler extends HiAbstractSimHandler {
	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer plainBytes = (HiByteBuffer) msg.getBody();

		if (log.isInfoEnabled()) {
			log.info(sm.getString("HiSimReqHandler.parser0"));
			log.info(sm.getString("HiSimReqHandler.parser1", plainBytes
					.toString()));
		}
		ByteArrayInputStream in = new ByteArrayInputStream(plainBytes
				.getBytes());
		if (needHeader) {
			int ret = getHeader(msg, in);
			// For an SMS return message, the body after the header is kept raw. No command, length
			// or MAC is parsed. Return codes 1 and 2 both carry on parsing.
			if (ret == 0) {
				msg.setBody(new HiByteBuffer(plainBytes.subbyte(headerLen,
						plainBytes.length() - headerLen)));
				if (log.isInfoEnabled()) {
					log.info("cmdType:" + msg.getHeadItem(this.cmdName));
					log.info(sm.getString("HiSimReqHandler.parsered"));
				}
				return;
			}
		}
		// This must run before checkMac, because the random data and MAC come after the parameter
		// data in the same stream.
		byte[] inputBytes = getCmdAndParam(msg, in);
		if (inputBytes != null) // no need to check for non-security packet
			checkMac(ctx, msg, in, inputBytes);
		if (log.isInfoEnabled()) {
			log.info(sm.getString("HiSimReqHandler.parsered"));
		}
	}

	// process the header of the request; the byte at smsTypePos is the sms type
	// return 0:sms return Msg 1:normal request
	// 2:no sms process
	private int getHeader(HiMessage msg, ByteArrayInputStream in)
			throws HiException {
		byte[] retBytes = new byte[headerLen];
		// read header

		int ret = in.read(retBytes, 0, headerLen);
		// read returns -1 on an empty stream, so an empty body fails here as well.
		if (ret < headerLen) {
			throw new HiException("231531", "header", String.valueOf(ret));
		}

		switch (hdataType) {
		case 0:
			msg.setHeadItem(headerName, new String(retBytes));
			break;
		case 1:
			msg.setHeadItem(headerName, HiConvHelper.bcd2AscStr(retBytes));
			break;
		default:
			msg.setHeadItem(headerName, new String(retBytes));
		}
		if (log.isInfoEnabled())
			log.info(sm.getString("HiSimReqHandler.parser3",
					new String(retBytes)));

		if (!isSms)
			return 2;
		// smsTypePos must be below headerLen, or this index throws.
		byte smsType = retBytes[smsTypePos];
		if (smsType == 0x00) {
			msg.setHeadItem(cmdName, nCmdNm);
			return 0;
		}
		return 1;
	}

	private byte[] getCmdAndParam(HiMessage msg, ByteArrayInputStream in)
			throws HiException {
		byte[] inputBytes = null;

		byte[] retBytes = new byte[cmdLen];
		// read cmd
		String cmd;
		int ret = in.read(retBytes, 0, cmdLen);
		if (ret < cmdLen) {
			throw new HiException("231531", "cmd", String.valueOf(ret));
		}
		// inputBytes collects the raw command, length and data bytes as they were received. This
		// is the MAC input.
		inputBytes = retBytes;
		switch (cmdDataType) {
		case 0:
			cmd = new String(retBytes);
			break;
		case 1:
			cmd = HiConvHelper.bcd2AscStr(retBytes);
			break;
		default:
			cmd = new String(retBytes);
		}
		msg.setHeadItem(cmdName, cmd);

		// read the len
		retBytes = new byte[paraHeadLen];
		ret = in.read(retBytes, 0, paraHeadLen);
		if (ret < paraHeadLen) {
			throw new HiException("231531", "paraHeadLen", String.valueOf(ret));
		}
		// The length bytes are read as hex digits, for example 0x00 0x1C gives "001C", which is
		// 28.
		int len = Integer.valueOf(HiConvHelper.bcd2AscStr(retBytes), 16);
		if (log.isInfoEnabled()) {
			log.info(sm.getString("HiSimReqHandler.parser4", Integer.valueOf(len)));
		}
		inputBytes = ArrayUtils.addAll(inputBytes, retBytes);

		// the length includes random data and MAC for commands that need a MAC
		if (isDoMac(cmd)) {
			// If, say, len is 20, randomLen is 8 and macLen is 4, then 8 parameter bytes follow,
			// then 8 random bytes and 4 MAC bytes.
			if (len < macLen + randomLen)
				throw new HiException("231533", String.valueOf(len),
						String.valueOf(macLen));
			len = len - (macLen + randomLen);
		}

		// read data
		retBytes = new byte[len];
		ret = in.read(retBytes, 0, len);
		// A zero length reads nothing and skips the check. A short read throws.
		if (len > 0 && ret < len) {
			throw new HiException("231532", String.valueOf(ret), String
					.valueOf(len));
		}
		inputBytes = ArrayUtils.addAll(inputBytes, retBytes);
		// Empty data is stored as an empty buffer without conversion.
		if (paraDataType == 1 && retBytes != null
				&& retBytes.length != 0) {
			msg.setBody(new HiByteBuffer(HiConvHelper.bcd2AscByte(retBytes)));
		} else
			msg.setBody(new HiByteBuffer(retBytes));
		if (log.isInfoEnabled()) {
			log.info(sm.getString("HiSimReqHandler.parser2",
					HiConvHelper.bcd2AscStr(inputBytes)));
		}
		// Returning null tells process to skip checkMac for commands without a MAC.
		if (!isDoMac(cmd))
			inputBytes = null;
		return inputBytes;
	}

	/**
	 * Reads randomLen random bytes, then macLen MAC bytes. These and the MAC input go into
	 * MAC_RANDOM, MAC_HEX and MAC_DATA. No comparison is done here.
	 */
	private void checkMac(HiMessageContext ctx, HiMessage msg,
			ByteArrayInputStream in, byte[] inputBytes) throws HiException {
		// start check for random and MAC value
		byte[] retBytes = new byte[randomLen];
		// read random data from input data
		int ret = in.read(retBytes, 0, randomLen);
		if (ret < randomLen) {
			throw new HiException("231531", "random data", String.valueOf(ret));
		}
		if(log.isDebugEnabled())
			log.debug("Random data:" + HiConvHelper.bcd2AscStr(retBytes));
		msg.addHeadItem(MAC_RANDOM, retBytes);

		// read mac data from input data
		retBytes = new byte[macLen];
		ret = in.read(retBytes, 0, macLen);
		if (ret < macLen) {
			throw new HiException("231533", String.valueOf(ret), String
					.valueOf(macLen));
		}
		msg.addHeadItem(MAC_HEX, retBytes);
		if(log.isDebugEnabled())
			log.debug("Mac Value:" + HiConvHelper.bcd2AscStr(retBytes));

		msg.addHeadItem(MAC_DATA, inputBytes);
		if (log.isDebugEnabled()) {
			log.debug("Mac Data:" + HiConvHelper.bcd2AscStr(inputBytes));
		}
	}
}
