/*
 * Unwraps a framed POS request laid out as STX, a length field, the data, ETX, then a CRC32 in
 * crcLen bytes. process checks both markers, replaces the message body with just the data, and
 * verifies the CRC32 of the data plus any bytes before ETX, throwing HiException code 231550 on
 * each failure.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiCRCUtils;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.util.zip.CRC32;

import org.apache.commons.lang.ArrayUtils;

public class HiPosReqHandler extends HiAbstractPosPackHandler{

    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyByte = (HiByteBuffer)msg.getBody();   
        Logger _log = HiLog.getLogger(msg);
        _log.debug("CurrentMsg[" + HiConvHelper.bcd2AscStr(bodyByte.getBytes()) + "]");
        if(log.isInfoEnabled()) {
            log.info(sm.getString("HiSimReqHandler.parser0"));   
            log.info(sm.getString("HiSimReqHandler.parser1", bodyByte.toString()));
        }
        if(log.isDebugEnabled())
            log.info(sm.getString("HiSimReqHandler.parser1", HiConvHelper.bcd2AscStr(bodyByte.getBytes())));
        int offset = 0, idx, len;
        byte[] bytes, lenBytes, crcBytes;
        idx = bodyByte.indexOf(stx, offset);
        if(idx == -1)
            throw new HiException("231550", " STX value not find");
        // Reading goes on from position 1 whatever index STX was found at, so STX is expected as
        // the first byte.
        offset = offset + 1;
        lenBytes = null;
        try {
            lenBytes = bodyByte.subbyte(offset, headLen);             
        } catch (Exception e) {            
            throw new HiException("231550", " Get Tlv Len error", e);
        }
        // The text form of the length field from bcd2AscStr is read as base 16, so a text of
        // "001A" means 26 data bytes.
        len = Integer.parseInt(HiConvHelper.bcd2AscStr(lenBytes), 16);
        offset = offset + headLen;
        bytes = null;
        try {
            bytes = bodyByte.subbyte(offset, len);
        } catch (Exception e) {
            throw new HiException("231550", " Get Tlv Data error", e);
        }
        // The body is replaced before the CRC check, so after a CRC failure the message already
        // holds only the data.
        msg.setBody(new HiByteBuffer(bytes));
        offset = offset + len;
        // ETX is searched for from the end of the data onward, so an ETX value inside the data is
        // not taken as the end.
        idx = bodyByte.indexOf(etx, offset);
        if(idx == -1)
            throw new HiException("231550", " ETX value not find");
        // Bytes between the end of the data and ETX join the CRC input but not the body.
        if(idx != offset) {
            bytes = ArrayUtils.addAll(bytes, bodyByte.subbyte(offset, idx - offset));
            offset = idx;
        }
        offset = offset + 1;
        crcBytes = null;
        try {
            // crcLen bytes must follow ETX; a failure to read them is raised as 231550.
            crcBytes = bodyByte.subbyte(offset, crcLen);             
        } catch (Exception e) {            
            throw new HiException("231550", " Crc value length don't enough", e);
        }        
        // The received CRC text is parsed as base 16 and compared with java.util.zip.CRC32 over
        // the collected bytes, which exclude STX, the length field and ETX.
        if(checkCrc32(bytes, crcBytes) == false) {
            log.error("CRC32 check error!");
            if(log.isDebugEnabled()) {
                log.debug("Input crc32 data[" + HiConvHelper.bcd2AscStr(bytes) + "]");
                log.debug("Get orn crc32[" + HiConvHelper.bcd2AscStr(crcBytes) + "]");
            }
            throw new HiException("231550", " CRC32 check error");
        }
        if(log.isInfoEnabled())
            log.info(sm.getString("HiSimReqHandler.parsered"));
    }
    
    private boolean checkCrc4Pos(HiByteBuffer rcvByte, byte[] crcByte) {
        byte[] crcOrn;
        crcOrn = getCRC4Pos(rcvByte.subbyte(0, rcvByte.length() - crcLen));
        return ArrayUtils.isEquals(crcOrn, crcByte);
    }

    private boolean checkCrc4Pos(byte[] checkByte, byte[] crcByte) {
        long crcOrn;
        long crcNow;
        crcNow = HiCRCUtils.getCRC32(checkByte);
        crcOrn = Long.parseLong(HiConvHelper.bcd2AscStr(crcByte), 16);
        if(crcOrn == crcNow)
            return true;
        log.debug("Get Now CRC:" + Long.toString(crcNow, 16));
        return false;
    }
    
    private boolean checkCrc32(byte[] checkByte, byte[] crcByte) {
        long crcOrn;
        long crcNow;
        CRC32 crc;
        crc = new CRC32();
        crc.update(checkByte);
        crcNow = crc.getValue();
        crcOrn = Long.parseLong(HiConvHelper.bcd2AscStr(crcByte), 16);
        if(crcOrn == crcNow)
            return true;
        log.debug("Get Now CRC:" + Long.toString(crcNow, 16));
        return false;
    }
}
