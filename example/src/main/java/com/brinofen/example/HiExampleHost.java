/*
 * Example host: plays the part of the application-server platform, which is not to be had. It
 * does what the platform's configuration would do: puts SVR.log in the current context, then
 * starts the SIM gateway listener (DoServlet's peer) and the POS listener with their handler
 * chains. A message whose MAC does not verify gets no reply. Settings are system properties
 * (see the README).
 */
package com.brinofen.example;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.mpp.HiHsmUtils;
import com.brinofen.mpp.HiHsmUtilshsm;
import com.brinofen.mpp.handler.HiAbstractSimHandler;
import com.brinofen.mpp.handler.HiPos8583PreProcess;
import com.brinofen.mpp.handler.HiPosGenMac;
import com.brinofen.mpp.handler.HiPosRspHandler;
import com.brinofen.mpp.handler.HiSimReqHandler;
import com.brinofen.mpp.handler.HiSimRspHandler;
import com.brinofen.mpp.tcp.HiPOSTcpListener;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;

public class HiExampleHost {
	static final Logger LOG = HiLog.getLogger("SVR.log");

	private static String setting(String name, String value) {
		return System.getProperty("mpp." + name, value);
	}

	public static HiATLParam simKey() {
		HiATLParam key = new HiATLParam();
		key.put("MkVer", setting("sim.mkVer", "01"));
		key.put("MkIndex", setting("sim.mkIndex", "01"));
		key.put("MkDvsNum", "0");
		key.put("GCKEY_Flag", "1");
		return key;
	}

	public static HiATLParam posKey() {
		HiATLParam key = new HiATLParam();
		key.put("iKeyLen", setting("pos.keyLen", "2"));
		key.put("iAlg", setting("pos.alg", "1"));
		key.put("Mak", setting("pos.mak", "0123456789ABCDEF0123456789ABCDEF"));
		return key;
	}

	public static void main(String[] args) throws Exception {
		HiContext.getCurrentContext().setProperty("SVR.log", LOG);
		startSim(Integer.parseInt(setting("sim.port", "20070")));
		startPos(Integer.parseInt(setting("pos.port", "20071")));
	}

	/** SIM packets behind DoServlet's 30-byte header, 8 length digits each way; returns the port. */
	public static int startSim(int port) throws HiException, IOException {
		HiSimReqHandler req = new HiSimReqHandler();
		HiSimRspHandler rsp = new HiSimRspHandler();
		for (HiAbstractSimHandler handler : new HiAbstractSimHandler[] { req, rsp }) {
			handler.setHeaderLen("30");
			handler.setIsSms("no");
			handler.serverInit(new ServerEvent(LOG));
		}
		HiHsmUtilshsm hsm = new HiHsmUtilshsm();
		HiATLParam key = simKey();
		return start(port, 8, ctx -> {
			req.process(ctx);
			check(hsm.HsmMACVerify(key, ctx));
			hsm.SetHsmMACGenInfo(key, ctx);
			rsp.process(ctx);
		});
	}

	/** STX-framed POS messages with a TPDU and a MAC in the last 8 bytes; returns the port. */
	public static int startPos(int port) throws HiException, IOException {
		HiPos8583PreProcess pre = new HiPos8583PreProcess();
		HiPosGenMac gen = new HiPosGenMac();
		HiPosRspHandler rsp = new HiPosRspHandler();
		HiHsmUtils hsm = new HiHsmUtils();
		HiATLParam key = posKey();
		// the listener serves one connection at a time, so bMac is set per message in place
		return start(port, 0, ctx -> {
			pre.process(ctx);
			HiByteBuffer body = (HiByteBuffer) ctx.getCurrentMsg().getBody();
			key.put("bMac", HiConvHelper.bcd2AscStr(body.subbyte(body.length() - 8, 8)));
			check(hsm.HSMVerifyMac(key, ctx));
			hsm.SetPosMacKeyInfo(key, ctx);
			gen.process(ctx);
			rsp.process(ctx);
		});
	}

	private static int start(int port, int preLen, IHandler chain) throws HiException, IOException {
		HiPOSTcpListener listener = new HiPOSTcpListener();
		listener.setPort(port);
		listener.setPreLen(preLen);
		listener.setHandler(chain);
		listener.serverInit(new ServerEvent(LOG));
		return listener.start();
	}

	private static void check(int ret) throws HiException {
		if (ret != 0)
			throw new HiException("231550", " MAC check failed", String.valueOf(ret));
	}
}
