/*
 * Splits an incoming POS 8583 body before further handling: it saves the leading TPDU in the
 * context, copies the MAC input into a head item, and strips the TPDU from the body.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

public class HiPos8583PreProcess implements IHandler, IServerInitListener{
    private String dataPos = "MAC_DATA" ;
    private String tpduPos = "TPDU_DATA";
    private boolean tpdu = true;
    final Logger log = (Logger)HiContext.getCurrentContext().getProperty("SVR.log");
    
    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyStr = (HiByteBuffer) msg.getBody();
        int offSet = 0;
        byte[] tmpBytes;
        if(log.isDebugEnabled())
            log.debug("Source Data:[" + HiConvHelper.bcd2AscStr(bodyStr.subbyte(0, bodyStr.length())) + "]");
        if(tpdu) {
            // The TPDU is the first 5 bytes, kept in the context so a later handler reading the
            // same property, such as HiPosGenMac, can put it back.
            tmpBytes = bodyStr.subbyte(0, 5);
            ctx.setProperty(tpduPos, tmpBytes);
            offSet = offSet + 5;
            if(log.isDebugEnabled())
                log.debug("TPDU:" + HiConvHelper.bcd2AscStr(tmpBytes));
        }
        // The MAC input drops the trailing 8 bytes: for a 40-byte body with a TPDU this copies
        // bytes 5 to 31, 27 bytes in all.
        tmpBytes = bodyStr.subbyte(offSet, bodyStr.length() - 16/2 - offSet);
        msg.setHeadItem(dataPos, tmpBytes);
        // The body is replaced only when a TPDU was removed; the trailing 8 bytes stay in it.
        if(offSet != 0)
            msg.setBody(new HiByteBuffer(bodyStr.subbyte(offSet, bodyStr.length() - offSet)));
    }

    public void serverInit(ServerEvent event) throws HiException {        
    }
    
    public void setDataPos(String aDataPos) {
        dataPos = aDataPos;
    }
    
    public void setTpduPos(String aTpduPos) {
        tpduPos = aTpduPos;
    }
    
    public void setTpdu(String aTpdu) {
        if(aTpdu.equalsIgnoreCase("no"))
            this.tpdu = false;
        
    }
}
