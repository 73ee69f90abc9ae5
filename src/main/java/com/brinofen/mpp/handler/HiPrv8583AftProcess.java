/*
 * Prefixes the outgoing body with ten zero bytes from getTpdu and sets the result as the new body,
 * logging the data before and after at debug level.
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

import org.apache.commons.lang.ArrayUtils;

public class HiPrv8583AftProcess implements IHandler, IServerInitListener {
    final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
    
    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyStr = (HiByteBuffer) msg.getBody();
        if(log.isDebugEnabled())
            log.debug("Source Data:[" + HiConvHelper.bcd2AscStr(bodyStr.subbyte(0, bodyStr.length())) + "]");
        // The original body follows the prefix unchanged.
        msg.setBody(new HiByteBuffer(ArrayUtils.addAll(getTpdu(), bodyStr.getBytes())));
        if(log.isDebugEnabled()) {
            // The body is read again here because setBody above replaced it.
            bodyStr = (HiByteBuffer) msg.getBody();
            log.debug("Send Data:[" + HiConvHelper.bcd2AscStr(bodyStr.subbyte(0, bodyStr.length())) + "]");
        }
    }

    public void serverInit(ServerEvent event) throws HiException {        
    }

    /**
     * Returns a new array on each call; Java fills it with zeros, so the prefix is always ten zero
     * bytes.
     */
    byte[] getTpdu() {
        return new byte[10];
    }
}
