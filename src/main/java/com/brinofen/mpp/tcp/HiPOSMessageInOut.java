/*
 * Reads one inbound POS message from a socket stream into a HiMessage body. When the configured
 * prefix length is zero, doProcess parses a frame of STX, a 2-byte binary length-prefixed TLV
 * block, filler bytes up to ETX, and a 4-byte CRC, which is checked against CRC32 of the TLV block
 * plus the filler. Otherwise HiSocketUtil does a plain length-prefixed read. setLog must be called
 * before reading, because doProcess and checkCrc32 use the logger without a null check.
 */
package com.brinofen.mpp.tcp;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.HiSocketUtil;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.commons.lang.ArrayUtils;

public class HiPOSMessageInOut extends HiMessageInOut {
	private Logger log;

	private int tlvPreLen = 2;
	private byte stx = 2;
	private byte etx = 3;

	public void setLog(final Logger log) {
		this.log = log;
	}

	/**
	 * Returns the body length. On a frame error the body is left unset and 0 is returned, while an
	 * I/O failure wrapped in a HiException is rethrown as that IOException.
	 */
	public int read(InputStream in, HiMessage msg) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(getSocketBuffer());
		byte[] data = null;
		if (getPreLen() == 0) {
			try {
				data = doProcess(in);
			} catch (HiException e) {
				log.error(e.getAppMessage(), e);
				if (e.getCause() instanceof IOException) {
					throw ((IOException) e.getCause());
				}
				return 0;
			}
		} else {
			HiSocketUtil.read(in, buf, getPreLen(), getPreLenType());
			data = buf.toByteArray();
		}
		msg.setBody(new HiByteBuffer(data));
		msg.setHeadItem("ECT", "text/plain");
		return data.length;
	}

	byte[] doProcess(InputStream in) throws HiException {
		byte[] retBytes = null;
		int ret = -1;

		try {
			ret = in.read();
		} catch (IOException e) {
			throw new HiException("231550", " Get STX value error", e);
		}
		if (ret != stx)
			throw new HiException("231550", " STX value not find");

		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(780);
		try {
			ret = HiSocketUtil.read(in, outBytes, tlvPreLen, "bin");
		} catch (IOException e) {
			throw new HiException("231550", " Get Tlv Data error", e);
		}
		// A return of -1 means the stream ended. Any other value is logged as the TLV length.
		if (ret == -1)
			throw new HiException("231550", " Get Tlv Data error");
		byte[] bytes = outBytes.toByteArray();
		if (log.isInfoEnabled()) {
			log.info("Get TLV Len:" + ret);
			log.info("Get TLV Data:" + HiConvHelper.bcd2AscStr(bytes));
		}
		byte[] filBytes = null;
		while (true)// 去掉结束填充字节
		{
			try {
				ret = in.read();
			} catch (IOException e) {
				throw new HiException("231550", " Get ETX Value error", e);
			}

			// End of stream also stops the loop and becomes an error just below. Only ETX is a
			// normal stop, and the ETX byte itself is not kept.
			if (ret == -1)
				break;
			else if (ret == etx)
				break;

			// Filler bytes feed the CRC but are never returned to the caller.
			filBytes = ArrayUtils.add(filBytes, (byte) ret);
		}
		if (ret == -1)
			throw new HiException("231550", " ETX value not find");

		retBytes = new byte[4];
		try {
			ret = in.readNBytes(retBytes, 0, retBytes.length);
		} catch (IOException e) {
			throw new HiException("231550", " Get CRC value error", e);
		}
		if (ret < retBytes.length)
			throw new HiException("231550", " Get CRC value error");

		// Example: a 5-byte TLV block followed by 2 filler bytes gives 7 CRC input bytes. STX, ETX
		// and the CRC bytes are not included.
		byte[] crcInputData = bytes;
		if (filBytes != null) {
			crcInputData = ArrayUtils.addAll(crcInputData, filBytes);
		}
		
		if (!checkCrc32(crcInputData, retBytes)) {
			log.error("CRC32 check error!");
			if (log.isDebugEnabled()) {
				log.debug("Input crc32 data["
						+ HiConvHelper.bcd2AscStr(crcInputData) + "]");
				log.debug("Get orn crc32[" + HiConvHelper.bcd2AscStr(retBytes)
						+ "]");
			}
			throw new HiException("231550", " CRC32 check error");
		}
		return bytes;
	}

	private boolean checkCrc32(byte[] bytes, byte[] crcVal) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		long curCrc = crc.getValue();
		// The four received bytes are rendered as text by bcd2AscStr and parsed base 16.
		// CRC32.getValue is unsigned, so both sides are non-negative longs.
		long ornCrc = Long.parseLong(HiConvHelper.bcd2AscStr(crcVal), 16);
		if (curCrc == ornCrc)
			return true;
		log.debug("Get Now CRC:" + Long.toString(curCrc, 16));
		return false;

	}
}
