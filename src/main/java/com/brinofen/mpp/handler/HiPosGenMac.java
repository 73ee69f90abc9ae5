/*
 * Computes a MAC for an outgoing POS message through an HSM client and writes it over the body's
 * last 8 bytes, then puts back the TPDU saved earlier in the context with its two byte pairs
 * swapped. Key length, algorithm and MAC key come from head items whose names are configurable; if
 * any of them is missing, the body only gets the TPDU and no MAC is made.
 */
package com.brinofen.mpp.handler;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmImpl;
import com.brinofen.mpp.HiHsmUtils;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;

public class HiPosGenMac implements IHandler, IServerInitListener{
    private String MAC_KEYLEN = "MAC_KEYLEN", MAC_ALG = "MAC_ALG", MAC_MAK = "MAC_MAK";
    private String tpduPos = "TPDU_DATA";
    private HiHsmImpl hsm = new HiHsmImpl();
    final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
    
    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiByteBuffer bodyBuffer = (HiByteBuffer)msg.getBody();     
        int ret, keyLen, alg;
        String mak;
        // Starts as 8 zero bytes. If the HSM returns a non-zero code, no message is built.
        byte[] macValByte = new byte[8], bytes;
        EMResult ret_obj;
        EMClient client;
        String macHex;
        
        // NumberUtils.toInt gives -1 for a null or non-numeric item, which the check below treats
        // as missing.
        keyLen = NumberUtils.toInt(msg.getHeadItem(MAC_KEYLEN), -1);
        alg = NumberUtils.toInt(msg.getHeadItem(MAC_ALG), -1);
        mak = msg.getHeadItem(MAC_MAK);
        
        if(keyLen == -1 || alg == -1 || mak == null) {
            // The no-MAC path still restores the TPDU, so the outgoing frame carries it either
            // way.
            byte[] tmpBytes = (byte[])ctx.getProperty(tpduPos);
            if(tmpBytes != null)
                msg.setBody(new HiByteBuffer(ArrayUtils.addAll(getTpdu(tmpBytes), bodyBuffer.getBytes())));
            log.warn("No any MAC KEY Info, Don't create MAC");
            return ;
        }
        
        // The last 8 bytes are the MAC slot and are left out of the MAC input.
        bytes = bodyBuffer.subbyte(0, bodyBuffer.length() - 8);
        bytes = HiHsmUtils.fillMacData(bytes);
        try{
            client = EMClient.getInstance();
            // The key goes to the HSM as the bytes of the head item string in the platform default
            // charset.
            ret_obj = client.getHSMGenerateMAC(keyLen, alg, mak.getBytes(), bytes.length, bytes);
            ret = ret_obj.getRecode();
            if (ret == 0){
            	macHex = new String(ret_obj.getData());
                macValByte = HiConvHelper.ascStr2Bcd(macHex);
            }else {
            	log.error("ret_obj.getRecode" + ret);
            	log.error("Create MAC Failure!! HSMGenerateMac Return code is:" + ret);
            	// This HiException is caught by the catch below and wrapped again in a new
            	// HiException, as is any other failure in the block.
            	throw new HiException("231550", " Create MAC Failure", String.valueOf(ret));
            }
            // The computed MAC takes the place of the old last 8 bytes of the body.
            bytes = ArrayUtils.addAll(bodyBuffer.subbyte(0, bodyBuffer.length() - 8), macValByte); 
            byte[] tmpBytes = (byte[])ctx.getProperty(tpduPos);
            if(tmpBytes != null)
                bytes = ArrayUtils.addAll(getTpdu(tmpBytes), bytes);
            msg.setBody(new HiByteBuffer(bytes));
            if(log.isDebugEnabled())
                log.debug("Show Msg with mac and tpdu[" + HiConvHelper.bcd2AscStr(bytes) + "]");
        } catch(Exception e) {            
            throw new HiException(e);
        }
    }
    
    /**
     * Needs at least 5 bytes and swaps bytes 1-2 with bytes 3-4: {a, b, c, d, e} becomes {a, d, e,
     * b, c}.
     */
    byte[] getTpdu(byte[] tpdu) {
        byte[] tmpTpdu = new byte[5];
        tmpTpdu[0] = tpdu[0];
        tmpTpdu[1] = tpdu[3];
        tmpTpdu[2] = tpdu[4];
        tmpTpdu[3] = tpdu[1];
        tmpTpdu[4] = tpdu[2];
        return tmpTpdu;
    }

    public void serverInit(ServerEvent event) throws HiException {        
    }
    
    public void setMAC_KEYLEN(String aMAC_KEYLEN) {
        MAC_KEYLEN = aMAC_KEYLEN;        
    }
    
    public void setMAC_ALG(String aMAC_ALG) {
        MAC_ALG = aMAC_ALG;
    }
    
    public void setMAC_MAK(String aMAC_MAK) {
        MAC_MAK = aMAC_MAK;        
    }
    
    public void setTpduPos(String aTpduPos) {
        tpduPos = aTpduPos;        
    }
}
