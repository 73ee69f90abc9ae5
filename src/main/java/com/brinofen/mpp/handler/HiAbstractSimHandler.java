/*
 * Base class for SIM-command handlers that keeps framing and MAC settings set through string
 * setters: header, command and parameter-length sizes and encodings, random and MAC lengths,
 * whether a header and SMS handling apply, and a set of commands exempt from MAC. serverInit
 * rejects non-positive lengths at startup, and isDoMac tells subclasses whether to compute a MAC
 * for a given command.
 */
package com.brinofen.mpp.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiStringManager;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public abstract class HiAbstractSimHandler implements IHandler, IServerInitListener{
    /**
     * The type flags are 1 for binary. cmdDataType starts at 1 and its setter sets 0 for any value
     * but "bin"; the others start at 0 and their setters can only switch them to 1.
     */
    protected int headerLen = 0, hdataType = 0;
    protected String headerName = "_SIMHD";
    protected String cmdName = "_SIMCMD";    
    protected int cmdLen = 1, cmdDataType = 1;
    protected int paraHeadLen = 2, paraDataType = 0;
    protected int randomLen = 4, macLen = 4;
    protected boolean needHeader = true;
    /**
     * Null means every command gets a MAC; once setMacOpt runs, it holds the commands that skip
     * it.
     */
    protected HashSet macOptSet = null;
    protected boolean isSms = true;
    protected int smsTypePos = 20;
    protected String nCmdNm = "90", MAC_DATA = "MAC_DATA", MAC_RANDOM = "MAC_RANDOM", MAC_HEX = "MAC_HEX";
    
    final Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");
    final HiStringManager sm = HiStringManager.getManager();
    
    public void setHeaderLen(String aHeaderLen) {
        headerLen = Integer.parseInt(aHeaderLen);
    }
    
    public void setHdataType(String aHdataType) {
        if(StringUtils.equalsIgnoreCase(aHdataType, "bin"))
            hdataType = 1;        
    }
    
    public void setHeaderName(String aHeaderName) {
        headerName = aHeaderName;
    }
    
    public void setCmdName(String aCmdName) {
        cmdName = aCmdName;
    }
    
    public void setCmdLen(String aCmdLen) {
        cmdLen = Integer.parseInt(aCmdLen);
    }
    
    public void setCmdDataType(String aCmdDataType) {
        if(StringUtils.equalsIgnoreCase(aCmdDataType, "bin"))
            cmdDataType = 1;        
        else
            cmdDataType = 0;
    }
    
    public void setSmsTypePos(String smsType) {
    	smsTypePos = Integer.parseInt(smsType);
    }
    
    public void setParaDataType(String aParaDataType) {
        if(StringUtils.equalsIgnoreCase(aParaDataType, "bcd"))
            paraDataType = 1;        
    }
    
    public void setMacLen(String aMacLen) {
        macLen = Integer.parseInt(aMacLen);
    }
    
    public void setRandomLen(String aRandomLen) {
        randomLen = Integer.parseInt(aRandomLen);
    }
    
    /**
     * Only "no", in any case, changes the flag, and only to false; any other value leaves the
     * current setting, so it cannot be switched back on.
     */
    public void setNeedHeader(String aNeedHeader) {
        if(StringUtils.equalsIgnoreCase(aNeedHeader, "no"))
            needHeader = false;
    }
    
    /**
     * Same rule as setNeedHeader: only "no" clears isSms.
     */
    public void setIsSms(String aIsSms) {
        if(StringUtils.equalsIgnoreCase(aIsSms, "no"))
            isSms = false;
    }
    
    /**
     * Each call replaces the whole set; "01|05" yields {"01", "05"}, and StringTokenizer drops
     * empty tokens, so "01||05" gives the same set.
     */
    public void setMacOpt(String aMacOpt) {
        StringTokenizer st = new StringTokenizer(aMacOpt, "|");
        macOptSet = new HashSet();
        while (st.hasMoreElements()) {
            macOptSet.add(st.nextToken());
        }        
    }
    
    public void setParaHeadLen(String aParaHeadLen) {
        paraHeadLen = Integer.parseInt(aParaHeadLen);
    }
    
    /**
     * Returns false only when the set exists and lists the command, so with no MAC option
     * configured every command gets a MAC.
     */
    public boolean isDoMac(String aCmd) {
        if(macOptSet == null)
            return true;
        if(macOptSet.contains(aCmd))
            return false;
        return true;
    }
    
    /**
     * headerLen must be positive only when a header is needed, and each failed check raises code
     * 231530 naming the bad field.
     */
    public void serverInit(ServerEvent event) throws HiException {    	
        if(needHeader && headerLen <= 0)
            throw new HiException("231530", "headerLen");
        if(cmdLen <= 0)
            throw new HiException("231530", "cmdLen");
        if(paraHeadLen <= 0)
            throw new HiException("231530", "paraHeadLen");
    }

}
