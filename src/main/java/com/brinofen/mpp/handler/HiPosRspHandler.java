/*
 * Wraps an outgoing body into the POS frame: STX, a length field, the data with any attachment
 * from the filePos head item appended, ETX, and a CRC32 of the data and attachment written as
 * eight hex digits.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiCRCUtils;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.util.zip.CRC32;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class HiPosRspHandler extends HiAbstractPosPackHandler {

    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyBuffer = (HiByteBuffer)msg.getBody();
        HiByteBuffer retBuffer;
        if(log.isInfoEnabled())
            log.info(sm.getString("HiSimRspHandler.parser0"));
        byte[] tmpBytes = bodyBuffer.getBytes();
        // The length is taken before the attachment is appended, so the length field covers only
        // the original body.
        int dataLen = tmpBytes.length;
        byte[] tmpByte = (byte[]) msg.getObjectHeadItem(filePos);
        if(tmpByte != null) {
            tmpBytes = ArrayUtils.addAll(tmpBytes, tmpByte);
            if(log.isDebugEnabled()) {
                log.debug(sm.getString("HiPosPackHandler.showFile", new String(tmpBytes)));
            }
        }
        // This sets capacity only; ten extra bytes cover the markers, length field and CRC at the
        // default sizes (1+2+1+4 = 8).
        retBuffer = new HiByteBuffer(tmpBytes.length + 10);
        retBuffer.append(stx);
        retBuffer.append(getFitHeadLen(dataLen, headLen));
        retBuffer.append(tmpBytes);
        retBuffer.append(etx);
        retBuffer.append(getCRC32(tmpBytes));
        msg.setBody(retBuffer);
        if(log.isInfoEnabled()) {
            log.info(sm.getString("HiSimRspHandler.parser2", HiConvHelper.bcd2AscStr(retBuffer.getBytes())));
            log.info(sm.getString("HiSimRspHandler.parsered"));
        }
    }
    
    private byte[] getCRC32Pos(byte[] crcByte) {
        long crcNum;
        crcNum = HiCRCUtils.getCRC32(crcByte);
        return HiConvHelper.ascStr2Bcd(Long.toString(crcNum, 16));
    }
    
    private byte[] getCRC32(byte[] crcByte) {
        long crcNum;
        CRC32 crc;
        crc = new CRC32();
        crc.update(crcByte);
        crcNum = crc.getValue();
        String tmpStr;
        tmpStr = Long.toHexString(crcNum);
        // Pads the hex text to 8 digits so the CRC always has the same width; 0x1234ab becomes
        // "001234ab".
        if(tmpStr.length() < 8) {
            int t = 8 - tmpStr.length();
            for(int i = 0; i < t; i++)
                tmpStr = '0' + tmpStr;
        }
        return HiConvHelper.ascStr2Bcd(tmpStr);
    }

    private byte[] getFitHeadLen(int aDataLen, int aHeadLen) throws HiException{
        // With headLen 2, a 26-byte body gives "1a", which is padded to "001a"; more than
        // headLen*2 hex digits raises 231541, so a headLen of 2 allows at most 65535 bytes.
        String strItemLen = Long.toString(aDataLen, 16);
        int itemHeadLen = strItemLen.length();
        // An odd digit count gets one leading zero so the digits pair up; itemHeadLen still holds
        // the count from before this padding.
        if(itemHeadLen % 2 != 0)
            strItemLen = "0" + strItemLen;
        if(itemHeadLen > aHeadLen * 2) {
            throw new HiException("231541", String.valueOf(itemHeadLen), String.valueOf(aHeadLen));
        }
        if(itemHeadLen < aHeadLen * 2)
            strItemLen = StringUtils.leftPad(strItemLen, aHeadLen * 2, "0");
        return HiConvHelper.ascStr2Bcd(strItemLen);
    }
    
}
