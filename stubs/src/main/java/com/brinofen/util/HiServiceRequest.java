/*
 * Stand-in for the platform's service calls (the platform is not to be had): invoke makes one TCP
 * request and reply, each preceded by its length in preLen ASCII decimal digits; invokeSelect
 * hands a message to the service registered in process for its STC head item.
 */
package com.brinofen.util;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiSocketUtil;
import com.brinofen.pubinterface.IHandler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiServiceRequest {
	private static final Map<String, IHandler> SERVICES = new ConcurrentHashMap<>();

	public static void register(String code, IHandler service) {
		SERVICES.put(code, service);
	}

	public static HiMessage invokeSelect(HiMessage msg) throws HiException {
		IHandler service = SERVICES.get(String.valueOf(msg.getHeadItem("STC")));
		if (service == null)
			throw new HiException("231540", "STC", msg.getHeadItem("STC"));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		service.process(ctx);
		return ctx.getCurrentMsg();
	}

	public static byte[] invoke(String host, int port, int preLen, byte[] data) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			HiSocketUtil.write(socket.getOutputStream(), data, preLen, "ascii");
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (HiSocketUtil.read(socket.getInputStream(), reply, preLen, "ascii") < 0)
				throw new EOFException("no reply from " + host + ":" + port);
			return reply.toByteArray();
		}
	}
}
