/*
 * Shared base for POS frame handlers: it keeps the framing settings that subclasses read when
 * parsing or building a frame (start and end marker bytes, length-field size, the head item
 * holding an attachment, CRC size), plus an XOR check helper.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiStringManager;

public abstract class HiAbstractPosPackHandler implements IHandler, IServerInitListener{
    protected byte stx = 0x02, etx = 0x03;
    protected int headLen = 2;
    protected String filePos = "_POSATT";
    protected int crcLen = 4;
    
    final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
    final HiStringManager sm = HiStringManager.getManager();
    
    public void setStx(String aStx) {
        // Parsed as signed decimal, so "2" gives 0x02 and anything above 127 throws
        // NumberFormatException.
        stx = Byte.parseByte(aStx);
    }
    
    public void setEtx(String aEtx) {
        etx = Byte.parseByte(aEtx);
    }
    
    public void setHeadLen(String aHeadLen) {
        headLen = Integer.parseInt(aHeadLen);
    }
    
    public void setFilePos(String aFilePos) {
        filePos = aFilePos;
    }
    
    public void serverInit(ServerEvent event) throws HiException {

    }
    
    protected byte[] getCRC4Pos(byte[] aBytes) {
        byte[] retByte = new byte[1];
        int len;
        if(aBytes == null || aBytes.length == 0)
            return null;
        len = aBytes.length;
        // XORs every byte after the first; for {0x02, 0x10, 0x21} the result is 0x10 ^ 0x21 =
        // 0x31.
        retByte[0] = aBytes[1];
        for(int i = 2; i < len; i++)
            retByte[0] ^= aBytes[i];
        return retByte;
    }

}
