/*
 * Wraps hardware security module calls as script-callable operations: each public method reads
 * named string arguments, converts them to bytes, calls a CMSAPI or POSAPI routine and returns
 * that routine's integer result code. Version and index arguments are parsed as hex, while counts
 * and flags are parsed as decimal. Results go into the current message's ETF body as hex text, and
 * only when the HSM returns 0. Missing diversification data is built from the ETF nodes BR_FLG and
 * EWT_ID. SetHsmMACGenInfo and SetPosMacKeyInfo only store settings in message head items;
 * HsmMACVerify and HSMVerifyMac can read their inputs back from head items.
 */
package com.brinofen.mpp;

import CMSHSM.CMSAPI;

import POSHSM.POSAPI;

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

/***
 *
 * HSM操作类
 *
 */
public class HiHsmUtilshsm {


    /**
     * Created once per instance and shared by every CMS-side method of that instance, so
     * concurrent use of one instance shares this API object.
     */
    private CMSAPI cmshsm = new CMSAPI();

    /**
     * Shared by the POS-side methods HSMGenerateKEK, HSMGenerateWorkingKey, HSMGenerateMac and
     * HSMVerifyMac.
     */
    private POSAPI poshsm = new POSAPI();

    /**
     * HSM-SHA-1运算
     *
     * @param argsMap
     * @param ctx
     * @return
     * @throws HiException
     */
    public int HSMSha_1(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        int ret = 0;
        // Data is required, and its bytes come from String.getBytes(), so they depend on the
        // platform default charset rather than on any hex decoding.
        String data = HiArgUtils.getStringNotNull(argsMap, "Data");

        String retNode = argsMap.get("Node");
        if (retNode == null) {
            // When no Node argument is given, the digest is written to the HASH node.
            retNode = "HASH";
        }

        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();
        byte[] dataBytes = data.getBytes();
        // Twenty bytes matches the size of a SHA-1 digest, which the HSM fills in place.
        byte[] encryptBytes = new byte[20];

        try {
            // the digest is written only when the HSM returns 0
            ret = cmshsm.HSMSha_1(dataBytes.length, dataBytes, encryptBytes);

            if (ret == 0) {
                String val = HiConvHelper.bcd2AscStr(encryptBytes);
                etfRoot.setGrandChildNode(retNode, val);
            }
        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }


    /**
     * HSM-行内MAK下装
     */
    public int HsmImportKey(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
        // Version and index are read as hex, so "0A" gives 10. The DvsNum counts are read as
        // decimal. A malformed number throws NumberFormatException here, outside the try block, so
        // it is not wrapped in HiException.
        int MkVer = Integer.parseInt(strMkVer, 16);
        int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkIndex"), 16);
        int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkDvsNum"));

        String strCckVer = HiArgUtils.getStringNotNull(argsMap, "CckVer");
        int CckVer = Integer.parseInt(strCckVer, 16);
        int CckIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "CckIndex"), 16);
        int CckDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "CckDvsNum"));

        int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "GCKEY_Flag"));
        String strGCDATA = argsMap.get("GCDATA");
        byte[] GCDATA;
        // GCDATA is always passed as exactly 8 bytes. It defaults to 8 zero bytes, is cut to its
        // first 8 bytes when longer, and is padded when shorter: 5 bytes gives a pad of 3, so 8
        // bytes.
        if (StringUtils.isEmpty(strGCDATA)) {
            GCDATA = new byte[8];
        } else {
            GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
            if (GCDATA.length > 8) {
                GCDATA = ArrayUtils.subarray(GCDATA, 0, 8);
            } else if (GCDATA.length < 8) {
                GCDATA = fillMacData(GCDATA);
            }
        }

        // An absent KeyHeader is passed as null with length 0. MacHeader below follows the same
        // rule.
        byte[] KeyHeader = null;
        String strKeyHeader = argsMap.get("KeyHeader");
        int KeyHeaderLen = 0;
        if (strKeyHeader != null) {
            KeyHeader = HiConvHelper.ascStr2Bcd(strKeyHeader);
            KeyHeaderLen = KeyHeader.length;
        }

        String strMacIvData = argsMap.get("MacIvData");
        byte[] MacIvData;
        if (StringUtils.isEmpty(strMacIvData)) {
            MacIvData = new byte[8];
        } else {
            MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
        }

        byte[] MacHeader = null;
        String strMacHeader = argsMap.get("MacHeader");
        int MacHeaderLen = 0;
        if (strMacHeader != null) {
            MacHeader = HiConvHelper.ascStr2Bcd(strMacHeader);
            MacHeaderLen = MacHeader.length;
        }

        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

        // The key diversification data has three sources. An explicit CkDvsData argument wins;
        // otherwise CckDvsNum 0 leaves 8 zero bytes, 1 uses the BR_FLG-derived block, and 2 or
        // more appends the EWT_ID-derived block.
        byte[] CkDvsData = new byte[8];
        String strCkDvsData = argsMap.get("CkDvsData");
        if (strCkDvsData != null) {
            CkDvsData = HiConvHelper.ascStr2Bcd(strCkDvsData);
        } else if (CckDvsNum > 0) {
            byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
            CkDvsData = dvsDat1;
            if (CckDvsNum > 1) {
                // The hex text of CckVer is passed, not the parsed int, so the version prefix
                // appears exactly as it was supplied.
                byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(
                        strCckVer, etfRoot));
                CkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
            }
        }

        // Built the same way as CkDvsData, but driven by MkDvsNum and MkVer.
        byte[] MkDvsData = new byte[8];
        String strMkDvsData = argsMap.get("MkDvsData");
        if (strMkDvsData != null) {
            MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
        } else if (MkDvsNum > 0) {
            byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
            MkDvsData = dvsDat1;
            if (MkDvsNum > 1) {
                byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(
                        strMkVer, etfRoot));
                MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
            }
        }

        int ret = 0;
        // A one-element array acts as an out-parameter through which the HSM reports how many
        // bytes of CipherData it filled.
        int[] CipherDataLen = new int[1];
        byte[] CipherData = new byte[256];
        byte[] Mac = new byte[4];
        try {
            ret = cmshsm.HsmImportKey(MkVer, MkIndex, MkDvsNum, MkDvsData,
                    CckVer, CckIndex, CckDvsNum, CkDvsData, GCKEY_Flag, GCDATA,
                    KeyHeaderLen, KeyHeader, MacIvData, MacHeaderLen,
                    MacHeader, CipherDataLen, CipherData, Mac);

            if (ret == 0) {
                // CipherData is a fixed 256-byte buffer that is trimmed to the length the HSM
                // reported before it is written out.
                CipherData = ArrayUtils.subarray(CipherData, 0,
                        CipherDataLen[0]);
                // Writes three nodes: CDat_LEN holds the decimal length, CDat_HEX the trimmed
                // cipher text and MAC_HEX the 4-byte MAC.
                etfRoot.setGrandChildNode("CDat_LEN", String
                        .valueOf(CipherDataLen[0]));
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
     * HSM-生成报文MAC
     */
    public int HsmMACGen(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
        int MkVer = Integer.parseInt(strMkVer, 16);
        int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkIndex"), 16);
        int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkDvsNum"));

        int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "GCKEY_Flag"));
        String strGCDATA = argsMap.get("GCDATA");
        byte[] GCDATA;
        if (StringUtils.isEmpty(strGCDATA)) {
            GCDATA = new byte[8];
        } else {
            GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
            // Unlike HsmImportKey, a GCDATA longer than 8 bytes is passed on whole. Only a shorter
            // one is padded.
            if (GCDATA.length < 8) {
                GCDATA = fillMacData(GCDATA);
            }
        }

        String strMacIvData = argsMap.get("MacIvData");
        byte[] MacIvData;
        if (StringUtils.isEmpty(strMacIvData)) {
            MacIvData = new byte[8];
        } else {
            MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
        }

        byte[] MACdata;
        String strMACdata = HiArgUtils.getStringNotNull(argsMap, "MACdata");
        MACdata = HiConvHelper.ascStr2Bcd(strMACdata);

        // The padding is applied unconditionally, so the length sent to the HSM is always a
        // multiple of 8. Eight input bytes become 16.
        MACdata = fillMacData(MACdata);

        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

        byte[] MkDvsData = new byte[8];
        String strMkDvsData = argsMap.get("MkDvsData");
        if (strMkDvsData != null) {
            MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
        } else if (MkDvsNum > 0) {
            byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
            MkDvsData = dvsDat1;
            if (MkDvsNum > 1) {
                byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(
                        strMkVer, etfRoot));
                MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
            }
        }

        int ret = 0;
        byte[] Mac = new byte[4];
        try {
            ret = cmshsm.HsmMACGen(MkVer, MkIndex, MkDvsNum, MkDvsData,
                    GCKEY_Flag, GCDATA, MacIvData, MACdata.length, MACdata,
                    Mac);

            if (ret == 0) {
                String val_hex = HiConvHelper.bcd2AscStr(Mac);
                // Both this method and HsmImportKey write the MAC_HEX node, so a later call
                // overwrites an earlier one in the same message.
                etfRoot.setGrandChildNode("MAC_HEX", val_hex);
            }
        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }

    /**
     * HSM-生成报文MAC信息
     */

    public int SetHsmMACGenInfo(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {

        // Nothing is sent to the HSM. The raw argument strings are kept as text in a HiHsmInfo
        // stored under the MAC_GENINFO head item, so no hex parsing or padding happens here.
        HiHsmInfo hsmInfo = new HiHsmInfo();

        hsmInfo.MkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
        hsmInfo.MkIndex = HiArgUtils.getStringNotNull(argsMap, "MkIndex");
        hsmInfo.MkDvsNum = HiArgUtils.getStringNotNull(argsMap, "MkDvsNum");
        hsmInfo.GCKEY_Flag = HiArgUtils
                .getStringNotNull(argsMap, "GCKEY_Flag");

        String strGCDATA = argsMap.get("GCDATA");
        // Empty or absent GCDATA and MacIvData leave those fields as the new HiHsmInfo set them.
        if (StringUtils.isNotEmpty(strGCDATA)) {
            hsmInfo.GCDATA = strGCDATA;
        }

        String strMacIvData = argsMap.get("MacIvData");
        if (StringUtils.isNotEmpty(strMacIvData)) {
            hsmInfo.MacIvData = strMacIvData;
        }

        HiMessage msg = ctx.getCurrentMsg();

        HiETF etfRoot = msg.getETFBody();

        String strMkDvsData = argsMap.get("MkDvsData");
        if (strMkDvsData != null) {
            hsmInfo.MkDvsData = strMkDvsData;
        } else {
            // The count is compared as text, so only exactly "1" or "2" derives MkDvsData. "01" or
            // any other value leaves it unset, unlike the numeric checks in the other methods.
            if (hsmInfo.MkDvsNum.equals("1")) {
                hsmInfo.MkDvsData = getDvsData1(etfRoot);
            } else if (hsmInfo.MkDvsNum.equals("2")) {
                // Diversification blocks are concatenated as strings here, whereas the byte-based
                // methods join them after conversion.
                hsmInfo.MkDvsData = (getDvsData1(etfRoot) + getDvsData2(
                        hsmInfo.MkVer, etfRoot));
            }
        }

        msg.addHeadItem("MAC_GENINFO", hsmInfo);

        return 0;
    }

    /**
     * HSM-验证报文MAC
     */
    public int HsmMACVerify(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage msg = ctx.getCurrentMsg();

        String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
        int MkVer = Integer.parseInt(strMkVer, 16);
        int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkIndex"), 16);
        int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkDvsNum"));
        int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "GCKEY_Flag"));
        String strGCDATA = argsMap.get("GCDATA");
        byte[] GCDATA;
        // With no GCDATA argument and GCKEY_Flag 1, the random value is read from the MAC_RANDOM
        // head item and may be extended with the bytes of GCFILL. Any other flag keeps 8 zero
        // bytes.
        if (StringUtils.isEmpty(strGCDATA)) {
            GCDATA = new byte[8];
            if (GCKEY_Flag == 1) {
                GCDATA = (byte[]) msg.getObjectHeadItem("MAC_RANDOM");
                String gcFill = argsMap.get("GCFILL");
                if (gcFill != null) {
                    GCDATA = ArrayUtils
                            .addAll(GCDATA, HiConvHelper.ascStr2Bcd(gcFill));
                }
            }

        } else {
            GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
        }

        // Padding is applied only below 8 bytes, whichever source GCDATA came from, so a
        // MAC_RANDOM of 4 bytes gets a pad of 4 and becomes 8.
        if (GCDATA.length < 8) {
            GCDATA = fillMacData(GCDATA);
        }

        String strMacIvData = argsMap.get("MacIvData");
        byte[] MacIvData;
        if (StringUtils.isEmpty(strMacIvData)) {
            MacIvData = new byte[8];
        } else {
            MacIvData = HiConvHelper.ascStr2Bcd(strMacIvData);
            // A supplied IV is always padded, so 8 bytes of IV reach the HSM as 16. The default of
            // 8 zero bytes is not padded.
            MacIvData = fillMacData(MacIvData);
        }

        byte[] MACdata;
        String strMacData = argsMap.get("MACdata");
        if (strMacData == null) {
            // When no MACdata argument is given, the data comes from the MAC_DATA head item. It
            // must then already be a byte array, otherwise the cast fails.
            MACdata = (byte[]) msg.getObjectHeadItem("MAC_DATA");
        } else {
            MACdata = HiConvHelper.ascStr2Bcd(strMacData);
        }
        MACdata = fillMacData(MACdata);

        byte[] Mac;
        String strMac = argsMap.get("MAC");
        if (strMac == null) {
            // The expected MAC falls back to the MAC_HEX head item, which is cast to bytes rather
            // than decoded from hex text.
            Mac = (byte[]) msg.getObjectHeadItem("MAC_HEX");
        } else {
            Mac = HiConvHelper.ascStr2Bcd(strMac);
        }

        HiETF etfRoot = msg.getETFBody();

        // Diversification data follows the same argument-first, BR_FLG/EWT_ID-fallback rule as the
        // other CMS methods.
        byte[] MkDvsData = new byte[8];
        String strMkDvsData = argsMap.get("MkDvsData");
        if (strMkDvsData != null) {
            MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
        } else if (MkDvsNum > 0) {
            byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
            MkDvsData = dvsDat1;
            if (MkDvsNum > 1) {
                byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(
                        strMkVer, etfRoot));
                MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
            }
        }

        int ret = 0;
        try {
            Logger log = HiLog.getLogger(msg);
            if (log.isInfoEnabled()) {
                //格式 版本mk-索引-数量-分散元素-gckey标识-随机数-加密模式控制向量-数据-mac
                log.info("HSMInput Verify:" + MkVer + ":" + MkIndex + ":" + MkDvsNum + ":" + HiConvHelper.bcd2AscStr(MkDvsData) + ":" +
                        GCKEY_Flag + ":" + HiConvHelper.bcd2AscStr(GCDATA) + ":" + HiConvHelper.bcd2AscStr(MacIvData) + ":" + HiConvHelper.bcd2AscStr(MACdata) + ":" + HiConvHelper.bcd2AscStr(Mac));
            }

            // The verification result is only returned. Nothing is written to the ETF body, so the
            // caller must inspect the return code.
            ret = cmshsm.HsmMACVerify(MkVer, MkIndex, MkDvsNum, MkDvsData,
                    GCKEY_Flag, GCDATA, MacIvData, MACdata.length, MACdata,
                    Mac);
        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }

    /**
     * HSM-报文数据加解密
     */
    public int HsmDataEncryptDecrypt(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        String strMkVer = HiArgUtils.getStringNotNull(argsMap, "MkVer");
        int MkVer = Integer.parseInt(strMkVer, 16);
        int MkIndex = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkIndex"), 16);
        int MkDvsNum = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "MkDvsNum"));
        int GCKEY_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "GCKEY_Flag"));
        String strGCDATA = argsMap.get("GCDATA");
        byte[] GCDATA;
        if (StringUtils.isEmpty(strGCDATA))
            GCDATA = new byte[8];
        else {
            GCDATA = HiConvHelper.ascStr2Bcd(strGCDATA);
            if (GCDATA.length < 8) {
                GCDATA = fillMacData(GCDATA);
            }
        }

        int Alg_Flag = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "Alg_Flag"));
        int Alg_ID = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "Alg_ID"), 16);

        String strIvData = argsMap.get("IvData");
        byte[] IvData;
        if (StringUtils.isEmpty(strIvData)) {
            // The default IV is 16 zero bytes here, unlike the 8-byte defaults for MacIvData.
            IvData = new byte[16];
        } else {
            IvData = HiConvHelper.ascStr2Bcd(strIvData);
        }

        byte[] INdata;
        // Alg_Flag 1 takes INdata as plain text and pads it to a multiple of 8; 13 characters
        // gives a pad of 3, so 16 bytes. Any other flag decodes INdata as hex without padding, so
        // its length must already suit the algorithm.
        if (Alg_Flag == 1) {
            String strInDataP = HiArgUtils.getStringNotNull(argsMap,
                    "INdata");
            INdata = strInDataP.getBytes();
            INdata = fillMacData(INdata);
        } else {
            INdata = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(
                    argsMap, "INdata"));
        }

        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();

        byte[] MkDvsData = new byte[8];
        String strMkDvsData = argsMap.get("MkDvsData");
        if (strMkDvsData != null) {
            MkDvsData = HiConvHelper.ascStr2Bcd(strMkDvsData);
        } else if (MkDvsNum > 0) {
            byte[] dvsDat1 = HiConvHelper.ascStr2Bcd(getDvsData1(etfRoot));
            MkDvsData = dvsDat1;
            if (MkDvsNum > 1) {
                byte[] dvsDat2 = HiConvHelper.ascStr2Bcd(getDvsData2(
                        strMkVer, etfRoot));
                MkDvsData = ArrayUtils.addAll(dvsDat1, dvsDat2);
            }
        }

        int ret = 0;
        int[] OutDataLen = new int[1];
        // A fixed 10240-byte output buffer is trimmed to OutDataLen after the call.
        byte[] OutData = new byte[10240];
        try {
            ret = cmshsm.HsmDataEncryptDecrypt(MkVer, MkIndex, MkDvsNum,
                    MkDvsData, GCKEY_Flag, GCDATA, Alg_Flag, Alg_ID, IvData,
                    INdata.length, INdata, OutDataLen, OutData);
            // Output is written only for a zero code, for every Alg_Flag.
            if (ret == 0) {
                // ODat_LEN is written from the length the HSM reported, before the buffer is
                // trimmed to that length.
                etfRoot.setGrandChildNode("ODat_LEN", String
                        .valueOf(OutDataLen[0]));

                OutData = ArrayUtils.subarray(OutData, 0,
                        OutDataLen[0]);

                String val_hex = HiConvHelper.bcd2AscStr(OutData);
                etfRoot.setGrandChildNode("ODat_HEX", val_hex);
            }
        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }

    /**
     * HSM-报文KEK生成
     */
    public int HSMGenerateKEK(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();
        int ret = 0;
        int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iKEKLen"));
        byte[] bCipherKEKUndLMK;
        byte[] bPlainKEK;

        // The length code picks the buffer size: 1 gives 8 bytes, 2 gives 16 and 3 gives 24. Any
        // other value throws before the HSM is called.
        if (iKEKLen == 2) {
            bCipherKEKUndLMK = new byte[16];
            bPlainKEK = new byte[16];
        } else if (iKEKLen == 3) {
            bCipherKEKUndLMK = new byte[24];
            bPlainKEK = new byte[24];

        } else if (iKEKLen == 1) {
            bCipherKEKUndLMK = new byte[8];
            bPlainKEK = new byte[8];
        } else {
            throw new HiException("220026", "iKEKLen 只允许为02或03");
        }
        try {
            ret = poshsm.HSMGenerateKEK(iKEKLen, bCipherKEKUndLMK, bPlainKEK);
            if (ret == 0) {
                String val = HiConvHelper.bcd2AscStr(bCipherKEKUndLMK);
                // KEK_HEX1 receives the key encrypted under the LMK and KEK_HEX2 the plain key,
                // both as hex from equal-sized buffers.
                etfRoot.setGrandChildNode("KEK_HEX1", val);
                String val_hex = HiConvHelper.bcd2AscStr(bPlainKEK);
                etfRoot.setGrandChildNode("KEK_HEX2", val_hex);
            }

        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }


    /**
     * HSM-工作密钥生成
     */
    public int HSMGenerateWorkingKey(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();
        int ret = 0;
        int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iKeyLen"));
        int iKeyType = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iKeyType"));
        int iKEKLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iKEKLen"));
        // The KEK under the LMK is required and decoded from text. Only iKeyLen sizes the two
        // output buffers; iKEKLen is passed through unchanged.
        byte[] bKEKUndLMK = HiConvHelper.ascStr2Bcd(HiArgUtils
                .getStringNotNull(argsMap, "bKEKUndLMK"));

        byte[] bCipherKeyUndLMK;
        byte[] bCipherKeyUndKEK;

        // Same 1/2/3 to 8/16/24-byte mapping as HSMGenerateKEK, applied to iKeyLen.
        if (iKeyLen == 2) {
            bCipherKeyUndLMK = new byte[16];
            bCipherKeyUndKEK = new byte[16];

        } else if (iKeyLen == 3) {
            bCipherKeyUndLMK = new byte[24];
            bCipherKeyUndKEK = new byte[24];

        } else if (iKeyLen == 1) {
            bCipherKeyUndLMK = new byte[8];
            bCipherKeyUndKEK = new byte[8];
        } else {
            throw new HiException("220026", "iKeyLen 只允许为02或03");
        }
        try {
            ret = poshsm
                    .HSMGenerateWorkingKey(iKeyLen, iKeyType, iKEKLen,
                            bKEKUndLMK, bCipherKeyUndLMK, bCipherKeyUndKEK);
            if (ret == 0) {
                String val = HiConvHelper.bcd2AscStr(bCipherKeyUndLMK);
                // WK_HEX1 holds the working key under the LMK and WK_HEX2 the same key under the
                // KEK.
                etfRoot.setGrandChildNode("WK_HEX1", val);
                String val_hex = HiConvHelper.bcd2AscStr(bCipherKeyUndKEK);
                etfRoot.setGrandChildNode("WK_HEX2", val_hex);
            }

        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }


    /**
     * HSM-MAC生成
     */
    public int HSMGenerateMac(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiETF etfRoot = ctx.getCurrentMsg().getETFBody();
        int ret = 0;
        int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iKeyLen"));
        int iAlg = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iAlg"));
        byte[] bCipherMAKUndLMK = HiConvHelper.ascStr2Bcd(HiArgUtils
                .getStringNotNull(argsMap, "Mak"));
        // The data length passed is the decoded byte length, with no padding added here, unlike
        // the CMS MAC methods.
        byte[] bData = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(
                argsMap, "bData"));
        int iDataLen = bData.length;
        byte[] bMac = new byte[8];

        try {
            ret = poshsm.HSMGenerateMac(iKeyLen, iAlg, bCipherMAKUndLMK,
                    iDataLen, bData, bMac);
            if (ret == 0) {
                String val = HiConvHelper.bcd2AscStr(bMac);
                // The 8-byte MAC is written to Mac_HEX1.
                etfRoot.setGrandChildNode("Mac_HEX1", val);
            }

        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }

    /***
     * 设置POS中心的密钥信息
     * @param argsMap
     * @param ctx
     * @return
     * @throws HiException
     */
    public int SetPosMacKeyInfo(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        // The values are stored as the raw argument strings under MAC_KEYLEN, MAC_ALG and MAC_MAK,
        // with no parsing or validation beyond being present.
        String KeyLen = HiArgUtils.getStringNotNull(argsMap,
                "iKeyLen");
        String Alg = HiArgUtils.getStringNotNull(argsMap,
                "iAlg");
        String Mak = HiArgUtils.getStringNotNull(argsMap,
                "Mak");

        HiMessage msg = ctx.getCurrentMsg();
        msg.setHeadItem("MAC_KEYLEN", KeyLen);
        msg.setHeadItem("MAC_ALG", Alg);
        msg.setHeadItem("MAC_MAK", Mak);
        return 0;
    }

    /**
     * HSM-MAC校验
     */
    public int HSMVerifyMac(HiATLParam argsMap, HiMessageContext ctx)
            throws HiException {
        HiMessage msg = ctx.getCurrentMsg();

        int ret = 0;

        int iKeyLen = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iKeyLen"));

        int iAlg = Integer.parseInt(HiArgUtils.getStringNotNull(argsMap,
                "iAlg"));

        byte[] bCipherMAKUndLMK = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap,
                "Mak"));

        String strData = argsMap.get("bData");
        byte[] bData = null;
        // Without a bData argument, the data is taken from the head item named by dataPos, which
        // defaults to MAC_DATA. That item must already hold a byte array.
        if (strData == null) {
            String dataPos = argsMap.get("dataPos");
            if (dataPos == null)
                dataPos = "MAC_DATA";
            bData = (byte[]) msg.getObjectHeadItem(dataPos);
        } else
            bData = HiConvHelper.ascStr2Bcd(strData);

        Logger log = HiLog.getLogger(msg);
        if (log.isInfoEnabled()) {
            log.info("Input Mac Data[" + HiConvHelper.bcd2AscStr(bData) + "]");
        }

        // No padding is applied; the HSM receives the data at its own length.
        int iDataLen = bData.length;

        byte[] bMac = HiConvHelper.ascStr2Bcd(HiArgUtils.getStringNotNull(argsMap,
                "bMac"));

        try {
            // Only the HSM's result code is returned; no ETF node is written on success or on
            // failure.
            ret = poshsm.HSMVerifyMac(iKeyLen, iAlg, bCipherMAKUndLMK, bMac, iDataLen, bData);

        } catch (Exception e) {
            throw new HiException(e);
        }
        return ret;
    }

    /**
     * Returns fourteen zero characters followed by the BR_FLG value. It throws HiException code
     * 220026 when that node is absent. It is used as the first diversification block.
     */
    static String getDvsData1(HiETF etfRoot) throws HiException {
        String br_flg = etfRoot.getChildValue("BR_FLG");
        if (br_flg == null) {
            throw new HiException("220026", "从ETF节点[BR_FLG]中取省标识失败");
        }
        return "00000000000000" + br_flg;
    }

    /**
     * Prefixes the version text to the last 14 characters of EWT_ID. With a two-character version
     * and an EWT_ID of at least 14 characters, the result is 16 characters. A missing EWT_ID
     * throws code 220026.
     */
    static String getDvsData2(String ver, HiETF etfRoot) throws HiException {
        String ewt_aid = etfRoot.getChildValue("EWT_ID");
        if (ewt_aid == null) {
            throw new HiException("220026", "从ETF节点[EWT_ID]中取电子钱包AID失败");
        }
        return ver + StringUtils.substring(ewt_aid, ewt_aid.length() - 14);
    }

    /**
     * Returns the last 16 characters of aid. For a 20-character aid, that is characters 4 through
     * 19.
     */
    static String getTstDvsData1(String ver, String aid) {
        return StringUtils.substring(aid, aid.length() - 16);
    }

    /**
     * Pads to the next multiple of 8 by appending one byte of -128 (0x80) and then zeros. At least
     * one byte is always added: 3 bytes gets a pad of 5 and becomes 8, while 8 bytes gets a pad of
     * 8 and becomes 16. Null input yields a single 8-byte block that starts with -128.
     */
    static byte[] fillMacData(byte[] MacData) {
        if (MacData == null) {
            byte[] bs = new byte[8];

            bs[0] = -128;
            return bs;
        }
        int padLength = 8 - MacData.length % 8;

        byte[] bs = new byte[padLength];
        bs[0] = -128;
        MacData = ArrayUtils.addAll(MacData, bs);
        return MacData;
    }


}
