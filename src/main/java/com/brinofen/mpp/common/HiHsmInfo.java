package com.brinofen.mpp.common;

import java.io.Serializable;

/**
 * Key version, index and diversification parameters for a security module call, kept as public
 * strings with no checks of their own.
 */
public class HiHsmInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /** 密钥版本号 **/
    public String MkVer;
    
    /** MK/SK */
    public String MkIndex;
    
    /** 分散因子块数 **/
    public String MkDvsNum;
    
    /** 分散因子数据 **/
    public String MkDvsData;

    /**分散方式标识：'0' : 加密机内部完成分散'1' : 加密机外分散 **/
    public String GCKEY_Flag;

    /**分散方式为密钥分散算法时的数据（TPK 分散 PIN KEY，TSAK 分散 MAC KEY）备注：1.分散方式标识为 1 时，该值填具体的密钥值，2.且当分散次数>1 时，先分散次数 2 分散次数 1 依序上送 TPK 或 TSAK**/
    public String GCDATA;

    /*GC_DATA有数据时该域为必填域*/
    public String MacIvData;

	
}
