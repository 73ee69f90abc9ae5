/*
 * Wraps calls to an EMClient hardware security module as message-flow steps. Each step reads named
 * arguments from a HiATLParam and turns them into integers and byte arrays. It then makes one
 * EMClient call and writes results into the current message's ETF body only when the returned code
 * is 0. The code itself is returned, so a nonzero HSM result is not an exception. The steps share
 * the same input shaping: hex-parsed key versions and indexes, zero-padding to 8-byte blocks
 * through fillMacData, and diversification data built from the ETF nodes BR_FLG and EWT_ID by
 * getDvsData1 and getDvsData2. HsmMACVerify and HSMVerifyMac fall back to head items such as
 * MAC_RANDOM, MAC_DATA and MAC_HEX when an argument is absent, so those items must be set earlier
 * in the flow.
 */
package com.brinofen.mpp;

import com.em.EMClient;
import com.em.EMResult;
import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.common.HiHsmInfo;
import com.brinofen.util.HiConvHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class HiHsmUtils {
	/**
	 * The only field; every HSM call in this class goes through this one client, fetched in the
	 * constructor.
	 */
	private EMClient hsm;// 加密机
	public HiHsmUtils(){
		hsm = EMClient.getInstance();
		System.out.println("实例化加密机");
	}
	/**
	 * Hashes the required Data argument and stores the result under the ETF node named by Node,
	 * which defaults to HASH. The bytes come from String.getBytes, so the platform default charset
	 * decides what is hashed for non-ASCII text.
	 */
	public int HSMSha_1(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
		int ret=0;
		String data =  HiArgUtils.getStringNotNull(argsMap, "Data"); //待运算的数据
		String retNode = argsMap.get("Node");
		if(retNode==null){
			retNode = "HASH";
		}
		HiETF etfRoot = ctx. getCurrentMsg().getETFBody();
		byte[] dataBytes = data.getBytes();
		// This 20-byte buffer is replaced by whatever emret.getData returns, so its size has no
		// effect on the output.
		byte[] encryptBytes = new byte[20];
		try {
			EMResult emret = hsm.getHSMSha_1(dataBytes);
			ret = emret.getRecode();
			encryptBytes = emret.getData();
			if(ret==0){
				String val = HiConvHelper.bcd2AscStr(encryptBytes);
				etfRoot.setGrandChildNode(retNode,val);
			}
		} catch (Exception e) {
			// Exceptions from the HSM call or the node write are wrapped in HiException; a nonzero
			// return code is not treated as an exception.
			throw new HiException(e);
		}
		// Returns the HSM code; the node is written only for 0.
		return ret;
	}
    /**
    * 加密机QES指令HsmImportKey：主密钥/终端密钥加解密
    * @param argsMap 输入ATL节点
    * @param ctx HiMessageContext类型的指针
    * @return int型变量的值。返回0,调用成功;返回其它值，调用失败
    * @exception HiException 抛出系统内部异常;
    */
	public int HsmImportKey(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
		// 输入
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		// Key versions and indexes are parsed as hex ("0A" gives 10), while the dvs counts and
		// GCKEY_Flag are decimal. A malformed value throws NumberFormatException here, before the
		// try block, so it is not wrapped in HiException.
		int	MkVer = Integer.parseInt(strMkVer, 16);
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		String strCckVer = HiArgUtils.getStringNotNull(argsMap, "CckVer");
		int CckVer = Integer.parseInt(strCckVer, 16);
		int CckIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "CckIndex"), 16);
		int CckDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "CckDvsNum"));
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// GCDATA is forced to exactly 8 bytes. A missing or empty value gives 8 zero bytes, a
		// longer value keeps its first 8 bytes, and a shorter value is zero-padded by fillMacData
		// (5 bytes become 8).
		if(StringUtils.isEmpty(strGCDATA)){
			GCDATA = new byte[8];
		}else{
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if(GCDATA.length>8){
				GCDATA = ArrayUtils.subarray(GCDATA, 0, 8);
			}else if(GCDATA.length<8){
				GCDATA = HiHsmUtils.fillMacData(GCDATA);
			}
		}
		byte[] KeyHeader =null;
		int KeyHeaderLen = 0;
		String strKeyHeader = argsMap.get("KeyHeader");
		// KeyHeader and MacHeader stay null only when the argument is absent; unlike GCDATA and
		// MacIvData, an empty string is not treated as absent here.
		if(strKeyHeader!=null){
			KeyHeader = HiConvHelper.ascStr2Bcd(strKeyHeader);
			KeyHeaderLen = KeyHeader.length;
		}
		String strMacIvData = argsMap.get("MacIvData");
		byte[] MacIvData;
		if(StringUtils.isEmpty(strMacIvData)){
			MacIvData = new byte[8];
		}else{
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}
		byte[] MacHeader =null;
		int MacHeaderLen = 0;
		String strMacHeader = argsMap.get("MacHeader");
		if(strMacHeader!=null){
			MacHeader = HiConvHelper.ascStr2Bcd(strMacHeader);
			MacHeaderLen = MacHeader.length;
		}
			
		//取参数
		HiETF etfRoot = ctx. getCurrentMsg().getETFBody();
		// Card-key diversification data. An explicit CkDvsData argument wins. Otherwise a count of
		// 1 gives the BR_FLG-based block, a count above 1 appends the version-plus-EWT_ID block
		// built from CckVer, and a count of 0 leaves 8 zero bytes. Counts above 2 still produce
		// only two blocks.
		byte[] CkDvsData = new byte[8];
		String strCkDvsData = argsMap.get("CkDvsData");
		if(strCkDvsData!=null){
			CkDvsData = HiConvHelper.ascStr2Bcd(strCkDvsData);
		}else if(CckDvsNum>0){
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			CkDvsData = dvsDat1;
			if (CckDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strCckVer, etfRoot));
				CkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}
		// 密钥版本号 密钥索引 密钥分散数
		byte[] MkDvsData = new byte[8];
		// Same selection for the master key, except the second block is built from MkVer instead
		// of CckVer.
		String strMkDvsData = argsMap.get("MkDvsData");
		if(strMkDvsData!=null){
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		}else if(MkDvsNum>0){
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret=0;
		int[] CipherDataLen = new int[1];
		byte[] CipherData = new byte[256];
		byte[] Mac = new byte[4];
		
		try {
			EMResult emret = hsm.getHsmImportKey(MkVer, MkIndex, MkDvsNum, MkDvsData, CckVer, CckIndex, CckDvsNum, CkDvsData, GCKEY_Flag, GCDATA, KeyHeader, MacIvData, MacHeader);
			ret = emret.getRecode();
			CipherData = emret.getData();
			Mac = emret.getMac();
			if(ret==0){
				// The returned data is cut to emret.getLen bytes before conversion, so CDat_LEN
				// matches the byte count that was converted into CDat_HEX.
				CipherData = ArrayUtils.subarray(CipherData, 0, emret.getLen());
				etfRoot.setGrandChildNode("CDat_LEN", String.valueOf(emret.getLen()));
				String val_hex = HiConvHelper.bcd2AscStr(CipherData);
				etfRoot.setGrandChildNode("CDat_HEX", val_hex);
				val_hex = HiConvHelper.bcd2AscStr(Mac);
				etfRoot.setGrandChildNode("MAC_HEX", val_hex);
			}
		} catch (Exception e) {
			throw new HiException(e);
		}
		
		return ret;
	}

    /**
    * 加密机QES指令HsmMACGen： 产生MAC
    * 
    * @param argsMap 输入ATL节点
    * @param ctx HiMessageContext类型的指针
    * @return int型变量的值。返回0,调用成功;返回其它值，调用失败
    * @exception HiException 抛出系统内部异常;
    */
	public int HsmMACGen(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		// 输入
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int MkVer = Integer.parseInt(strMkVer, 16);
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// GCDATA is padded up to 8 bytes when shorter, but unlike HsmImportKey a longer value is
		// passed on whole.
		if(StringUtils.isEmpty(strGCDATA)){
			GCDATA = new byte[8];
		}else{
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if(GCDATA.length<8){
				GCDATA = HiHsmUtils.fillMacData(GCDATA);
			}
		}
		String strMacIvData = argsMap.get("MacIvData");
		byte[] MacIvData;
		if(StringUtils.isEmpty(strMacIvData)){
			MacIvData = new byte[8];
		}else{
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
		}
		// MACdata is required and is padded to a multiple of 8 bytes: 13 bytes become 16, while 16
		// stay 16.
		byte[] MACdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap, "MACdata"));
		MACdata = HiHsmUtils.fillMacData(MACdata);
		
		//取参数
		HiETF etfRoot = ctx. getCurrentMsg().getETFBody();

		// Master-key diversification follows the same rule as in HsmImportKey: explicit data, then
		// the count of 0, 1 or more blocks.
		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if(strMkDvsData!=null){
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		}else if(MkDvsNum>0){
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret=0;
		byte[] Mac = new byte[4];
		
		try {
			EMResult emret = hsm.getHsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, MACdata);
			ret = emret.getRecode();
			Mac = emret.getMac();
			if(ret==0){
				String val_hex = HiConvHelper.bcd2AscStr(Mac);
				etfRoot.setGrandChildNode("MAC_HEX", val_hex);
			}
		} catch (Exception e) {
			throw new HiException(e);
		}
		
		return ret;
	}

	/**
	 * Returns the last 16 characters of aid when it has at least 16.
	 */
	static String getTstDvsData1(String ver,String aid){
		return StringUtils.substring(aid, aid.length()-16);
	}
	/**
	 * First diversification block: 14 zero characters followed by the BR_FLG value from the ETF
	 * root. A missing node throws HiException 220026, which aborts the calling step before any HSM
	 * call.
	 */
	static String getDvsData1(HiETF etfRoot) throws HiException{
		String br_flg = etfRoot.getChildValue("BR_FLG");
		if(br_flg==null)
			throw new HiException("220026","从ETF节点[BR_FLG]中取省标识失败");
		return "00000000000000"+br_flg;
	}
	/**
	 * Second block: the key version text as given (not the parsed number) followed by the last 14
	 * characters of EWT_ID, when it has at least 14. A missing node throws HiException 220026.
	 */
	static String getDvsData2(String ver,HiETF etfRoot) throws HiException{
		String ewt_aid = etfRoot.getChildValue("EWT_ID");
		if(ewt_aid==null)
			throw new HiException("220026","从ETF节点[EWT_ID]中取电子钱包AID失败");
		return ver+StringUtils.substring(ewt_aid, ewt_aid.length()-14);
	}

    /**
     * Zero-pads to the next multiple of 8 bytes: 5 bytes get 3 zeros, and 13 get 3 to make 16. A
     * length already divisible by 8 is returned as the same array. null gives 8 zero bytes, but an
     * empty array comes back empty because 8 - 0 % 8 is 8.
     */
    public static byte[] fillMacData(byte[] MacData) {
        if (MacData == null) {
        	return new byte[8];
        }
        int padLength = 8 - MacData.length % 8;
        if (8 == padLength) {
            return MacData;
        }
        byte[] bs = new byte[padLength];
        return ArrayUtils.addAll(MacData, bs);
    }

    
    /**
     * 设置消息头MAC_GENINFO
     */
	public int SetHsmMACGenInfo(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
		// Values are stored as the raw argument strings, not parsed, so they are checked only for
		// presence. GCDATA and MacIvData are set only when non-empty; otherwise HiHsmInfo keeps
		// whatever it holds on construction.
		HiHsmInfo hsmInfo = new HiHsmInfo();
		hsmInfo.MkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		hsmInfo.MkIndex = HiArgUtils.getStringNotNull(argsMap, "MkIndex");
		hsmInfo.MkDvsNum = HiArgUtils.getStringNotNull(argsMap, "MkDvsNum");
		hsmInfo.GCKEY_Flag = HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag");
		String strGCDATA = argsMap.get("GCDATA");
		if(StringUtils.isNotEmpty(strGCDATA)){
			hsmInfo.GCDATA = strGCDATA;
		}
		String strMacIvData = argsMap.get("MacIvData");
		if(StringUtils.isNotEmpty(strMacIvData)){
			hsmInfo.MacIvData = strMacIvData;
		}
		
		HiMessage msg = ctx. getCurrentMsg();
		HiETF etfRoot = msg.getETFBody();
		// 密钥版本号 密钥索引 密钥分散数
		String strMkDvsData = argsMap.get("MkDvsData");
		// MkDvsNum is compared as text, so only exactly "1" or "2" builds diversification data.
		// "01" or "3" leaves MkDvsData unset, even though the HSM steps would parse "01" as 1.
		if(strMkDvsData!=null){
			hsmInfo.MkDvsData = strMkDvsData;
		}else if(hsmInfo.MkDvsNum.equals("1")) {
			hsmInfo.MkDvsData = getDvsData1(etfRoot);
		}else if(hsmInfo.MkDvsNum.equals("2")) {
			hsmInfo.MkDvsData = getDvsData1(etfRoot) + getDvsData2(hsmInfo.MkVer,etfRoot);
		}
		// The collected object goes into the message head under MAC_GENINFO; the method returns 0
		// whenever it gets this far.
		msg.addHeadItem("MAC_GENINFO",hsmInfo);
		return 0;
	}
	
    /**
    * 加密机QES指令HsmMACVerify： MAC 验证
    * 
    * @param argsMap 输入ATL节点
    * @param ctx HiMessageContext类型的指针
    * @return int型变量的值。返回0,调用成功;返回其它值，调用失败
    * @exception HiException 抛出系统内部异常;
    */
	public int HsmMACVerify(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		// 输入
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int	MkVer = Integer.parseInt(strMkVer, 16);
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		// With no GCDATA argument and GCKEY_Flag 1, the bytes come from the head item MAC_RANDOM,
		// extended by GCFILL when given. Any other flag gives 8 zero bytes.
		if(StringUtils.isEmpty(strGCDATA)){
			if(GCKEY_Flag==1){
				GCDATA = (byte[]) msg.getObjectHeadItem("MAC_RANDOM");//MAC随机数
				String gcFill = argsMap.get("GCFILL");
				if(gcFill!=null)
					GCDATA = ArrayUtils.addAll(GCDATA, HiConvHelper.ascStr2Bcd(gcFill));
			}
			else
				GCDATA = new byte[8];
		}else{
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
		}
		// Whatever the source, GCDATA shorter than 8 bytes is zero-padded, while longer values
		// pass whole.
		if(GCDATA.length<8){
			GCDATA = HiHsmUtils.fillMacData(GCDATA);
		}
		String strMacIvData = argsMap.get("MacIvData");
		byte[] MacIvData;
		if(StringUtils.isEmpty(strMacIvData)){
			MacIvData = new byte[8];
		}else{
			MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
			// Unlike the other steps, a given MacIvData is also padded to a multiple of 8 bytes.
			MacIvData = HiHsmUtils.fillMacData(MacIvData);
		}
		String strMacData = argsMap.get("MACdata");
		byte[] MACdata = null;
		// Absent MACdata or MAC arguments fall back to the head items MAC_DATA and MAC_HEX. These
		// must hold byte arrays, or the cast throws ClassCastException.
		if(strMacData==null)
			MACdata = (byte[]) msg.getObjectHeadItem("MAC_DATA");
		else
			MACdata = HiConvHelper.ascStr2Bcd(strMacData);
		
		MACdata = HiHsmUtils.fillMacData(MACdata);

		String strMac = argsMap.get("MAC");
		byte[] Mac;
		if(strMac==null)
			Mac = (byte[]) msg.getObjectHeadItem("MAC_HEX");
		else
			Mac = HiConvHelper.ascStr2Bcd(strMac);

		//取参数
		HiETF etfRoot = msg.getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if(strMkDvsData!=null){
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		}else if(MkDvsNum>0){
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret=0;
		
		try {
			Logger log = HiLog.getLogger(msg);
			// The input line is built only when info logging is enabled, since building it
			// converts five byte arrays.
			if(log.isInfoEnabled()){
				log.info("HSMInput Verify:"+MkVer+":"+MkIndex+":"+MkDvsNum+":"+HiConvHelper.bcd2AscStr(MkDvsData)+":"+GCKEY_Flag+":"+HiConvHelper.bcd2AscStr(GCDATA)+
						":"+HiConvHelper.bcd2AscStr(MacIvData)+":"+HiConvHelper.bcd2AscStr(MACdata)+":"+HiConvHelper.bcd2AscStr(Mac));
			}
			// Only the return code is used and no ETF nodes are written, so callers must test the
			// returned value.
			EMResult emret = hsm.getHsmMACVerify(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, MacIvData, MACdata, Mac);
			ret = emret.getRecode();
		} catch (Exception e) {
			throw new HiException(e);
		}
		
		return ret;
	}

    
    /**
    * 加密机密钥下载解密
    * 
    * @param argsMap 输入ATL节点
    * @param ctx HiMessageContext类型的指针
    * @return 0,调用成功;返回其它值，调用失败
    * @exception HiException 抛出系统内部异常;
    */
	public int HsmDataEncryptDecrypt(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
		// 输入
		String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
		int	MkVer = Integer.parseInt(strMkVer, 16);
		int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkIndex"), 16);
		int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "MkDvsNum"));
		int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "GCKEY_Flag"));
		String strGCDATA = argsMap.get("GCDATA");
		byte[] GCDATA;
		if(StringUtils.isEmpty(strGCDATA)){
			GCDATA = new byte[8];
		}else{
			GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
			if(GCDATA.length<8){
				GCDATA = HiHsmUtils.fillMacData(GCDATA);
			}
		}
		// Alg_Flag is parsed as decimal, Alg_ID as hex.
		int Alg_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_Flag"));
		int Alg_ID   = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "Alg_ID"), 16);
		String strIvData = argsMap.get("IvData");
		byte[] IvData;
		// The default IV is 16 zero bytes, not 8 as in the MAC steps.
		if(StringUtils.isEmpty(strIvData)){
			IvData = new byte[16];
		}else{
			IvData = HiConvHelper.ascStr2Bcd(strIvData);
		}
		byte[] INdata;
		// With Alg_Flag 1, INdata is taken as the string's own bytes in the default charset and
		// padded to a multiple of 8. Any other flag converts it with ascStr2Bcd and leaves its
		// length as is.
		if(Alg_Flag==1){
			INdata = HiArgUtils.getStringNotNull(argsMap, "INdata").getBytes();
			INdata = HiHsmUtils.fillMacData(INdata);
		}else{
		    INdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap, "INdata"));
		}
		
		//取参数
		HiETF etfRoot = ctx. getCurrentMsg().getETFBody();

		byte[] MkDvsData = new byte[8];
		String strMkDvsData = argsMap.get("MkDvsData");
		if(strMkDvsData!=null){
			MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
		}else if(MkDvsNum>0){
			byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
			MkDvsData = dvsDat1;
			if (MkDvsNum > 1) {
				byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(strMkVer, etfRoot));
				MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
			}
		}

		int ret=0;
		int[] OutDataLen = new int[1];
		byte[] OutData = new byte[10240];
		
		try {
			EMResult emret = hsm.getHsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum, MkDvsData, GCKEY_Flag, GCDATA, Alg_Flag, Alg_ID, IvData, INdata);
			ret = emret.getRecode();
			OutData = emret.getData();
			// Output nodes are written only for a zero code. ODat_LEN is a byte
			// count.
			if(ret==0){
				etfRoot.setGrandChildNode("ODat_LEN", String.valueOf(OutData.length));
				String val_hex = HiConvHelper.bcd2AscStr(OutData);
				etfRoot.setGrandChildNode("ODat_HEX", val_hex);
			}
		} catch (Exception e) {
			throw new HiException(e);
		}
		
		return ret;
	}
	
	// 方法：HSMGenerateKEK
    public int HSMGenerateKEK(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
    	HiMessage mess = ctx.getCurrentMsg();
    	HiLog.getLogger(mess);

    	HiETF etfRoot = ctx. getCurrentMsg().getETFBody();
    	int	ret=0;

    	// iKEKLen 1:单倍长 2:双倍长 3:三倍长
    	int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKEKLen"));
    	byte []bCipherKEKUndLMK = null;
    	byte []bPlainKEK = null;
    	// Only 1, 2 or 3 is accepted; any other value throws HiException 220026 before the HSM is
    	// called. The sized buffers are then replaced by the arrays from emret, so their lengths
    	// do not shape the output.
    	if(iKEKLen == 2) {
    		bCipherKEKUndLMK = new byte[16];
    		bPlainKEK = new byte[16];
    	} else if(iKEKLen == 3) {
    		bCipherKEKUndLMK = new byte[24];
    		bPlainKEK = new byte[24];
    	} else if(iKEKLen == 1) {
    		bCipherKEKUndLMK = new byte[8];
    		bPlainKEK = new byte[8];
    	} else {
    		throw new HiException("220026", "iKEKLen 只允许为02或03");
    	}

    	try {
    	    EMResult emret = hsm.getHSMGenerateKEK(iKEKLen);
    	    ret = emret.getRecode();
    	    bCipherKEKUndLMK = emret.getLmkKek();
    	    bPlainKEK = emret.getKEK();
    	    if (ret == 0) {
    	    	// Both keys are turned into text with new String in the platform default charset,
    	    	// rather than with bcd2AscStr as in the steps above.
    	    	etfRoot.setGrandChildNode("KEK_HEX1",new String (bCipherKEKUndLMK));
    	    	etfRoot.setGrandChildNode("KEK_HEX2",new String (bPlainKEK));
    	    }
    	} catch (Exception e)       {
    		throw new HiException(e);
    	}
    	
    	return ret;
    }

    // 方法：HSMGenerateWorkingKey
    public int HSMGenerateWorkingKey(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
    	
    	HiETF etfRoot = ctx. getCurrentMsg().getETFBody();
    	int ret=0;
    	// iKeyLen 1:单倍长 2:双倍长 3:三倍长
    	// iKEKLen 1:单倍长 2:双倍长 3:三倍长
		int iKeyLen =	 Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
		int iKeyType =	 Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyType"));
    	int iKEKLen =	 Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKEKLen"));
		// The KEK under LMK is passed as the argument string's bytes in the default charset, not
		// converted with ascStr2Bcd.
		byte []bKEKUndLMK =	 HiArgUtils.getStringNotNull(argsMap, "bKEKUndLMK").getBytes();
		byte []bCipherKeyUndLMK = null;
		byte []bCipherKeyUndKEK = null; 
    	
		// Same 1/2/3 check as HSMGenerateKEK, applied to iKeyLen only; iKEKLen and iKeyType go to
		// the HSM as parsed.
		if(iKeyLen == 2) {
    		bCipherKeyUndLMK = new byte[16];
    		bCipherKeyUndKEK = new byte[16];
    	} else if(iKeyLen == 3) {
    		bCipherKeyUndLMK = new byte[24];
    		bCipherKeyUndKEK = new byte[24];
    	} else if(iKeyLen == 1) {
    		bCipherKeyUndLMK = new byte[8];
    		bCipherKeyUndKEK = new byte[8];
    	} else {
    		throw new HiException("220026", "iKeyLen 只允许为02或03");
    	}

    	try {
    	    EMResult emret = hsm.getHSMGenerateWK(iKeyLen, iKeyType, iKEKLen, bKEKUndLMK);
    	    
    	    ret = emret.getRecode();
    	    bCipherKeyUndLMK = emret.getLmkWk();
    	    bCipherKeyUndKEK = emret.getKekWk();
    	    
    	    if (ret == 0) {
    	    	String val = new String (bCipherKeyUndLMK);
    	    	etfRoot.setGrandChildNode("WK_HEX1", val);
    	    	String val_hex = new String (bCipherKeyUndKEK);
    	    	etfRoot.setGrandChildNode("WK_HEX2", val_hex);
    	    }
    	} catch (Exception e)       {
    		throw new HiException(e);
    	}
    	
    	
    	return ret; // 0:成功   other:失败
    }

    // 方法：HSMGenerateMac  
    public int HSMGenerateMac(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
    	HiETF etfRoot = ctx. getCurrentMsg().getETFBody();
    	int ret;

		int iKeyLen =	Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
    	int iAlg =	Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iAlg"));
    	// The MAK and the data are both taken as string bytes in the default charset. The data is
    	// zero-padded to a multiple of 8, so a 10-byte string is sent as 16 bytes.
    	byte []bCipherMAKUndLMK =	 HiArgUtils.getStringNotNull(argsMap, "Mak").getBytes();
    	byte []bData =	 HiArgUtils.getStringNotNull(argsMap, "bData").getBytes();
		bData = HiHsmUtils.fillMacData(bData);
		// iDataLen is the full padded byte count.
		int iDataLen =	bData.length;
 
    	byte[] bMac=new byte[8];

    	try {
    	    EMResult emret = hsm.getHSMGenerateMAC(iKeyLen, iAlg, bCipherMAKUndLMK, iDataLen, bData);
    	    ret = emret.getRecode();
    	    bMac = emret.getData();
    	    
    	    if (ret == 0) {
    	        // The MAC is stored under Mac_HEX1 as text built with new String, not with
    	        // bcd2AscStr.
    	        String val = new String (bMac);
    	    	etfRoot.setGrandChildNode("Mac_HEX1", val);
    	    }
    	} catch (Exception e) {
    		throw new HiException(e);
    	}

    	return ret;
    }

    //  方法：SetPosMacKeyInfo
    public int SetPosMacKeyInfo(HiATLParam argsMap, HiMessageContext ctx)throws HiException {
        // Records the three arguments as head items MAC_KEYLEN, MAC_ALG and MAC_MAK, unparsed and
        // checked only for presence; returns 0.
        String KeyLen =	HiArgUtils.getStringNotNull(argsMap, "iKeyLen");
        String Alg =	HiArgUtils.getStringNotNull(argsMap, "iAlg");
        String Mak =	HiArgUtils.getStringNotNull(argsMap, "Mak");

        HiMessage msg = ctx.getCurrentMsg();
        msg.setHeadItem("MAC_KEYLEN",KeyLen);
        msg.setHeadItem("MAC_ALG",Alg);
        msg.setHeadItem("MAC_MAK",Mak);

        return 0;
    }

    //  方法：HSMVerifyMac
    public int HSMVerifyMac(HiATLParam argsMap, HiMessageContext ctx)throws HiException {

    	HiMessage msg = ctx.getCurrentMsg();
    	HiLog.getLogger(msg);
    	int ret;

		int iKeyLen =	Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iKeyLen"));
    	int iAlg =	Integer.parseInt(HiArgUtils.getStringNotNull(argsMap, "iAlg"));
    	byte []bCipherMAKUndLMK =	 HiArgUtils.getStringNotNull(argsMap, "Mak").getBytes();
    	byte []bData =	null; 
    	String strData = null;
    	// The data to check is read from the head item named by dataPos, which defaults to
    	// MAC_DATA, and must be a byte array. A missing item becomes 8 zero bytes after
    	// fillMacData.
    	if(strData==null){
    		String dataPos = argsMap.get("dataPos");
    		if(dataPos==null)
    			dataPos = "MAC_DATA";
    		bData = (byte[]) msg.getObjectHeadItem(dataPos);
    	} else
    		bData = HiConvHelper.ascStr2Bcd(strData);
    	bData = HiHsmUtils.fillMacData(bData);
    	int iDataLen = bData.length;
    	String s_bMac =	 HiArgUtils.getStringNotNull(argsMap, "bMac");
    	// Only the first half of bMac is used, taken as string bytes: 16 characters give 8 bytes,
    	// and an odd length such as 15 keeps 7.
    	s_bMac = s_bMac.substring(0,s_bMac.length()/2);
    	byte []bMac = s_bMac.getBytes();
    	
    	try {
    	    EMResult emret = hsm.getHSMGenerateVerify(iKeyLen, iAlg, bCipherMAKUndLMK, bMac, iDataLen, bData);
    	    // Only the HSM return code is reported; nothing is written to the ETF body.
    	    ret = emret.getRecode();
    	} catch (Exception e) {
    		throw new HiException(e);
    	}
    	
    	return ret;
    }
    
    /**
     * Returns 1 without reading the arguments or the message.
     */
    public int Test(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
    	return 1;
    }
    
}
