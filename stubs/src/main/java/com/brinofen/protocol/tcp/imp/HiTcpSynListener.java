/*
 * Stand-in for the platform's synchronous TCP listener (the platform is not to be had). On a
 * loopback port it reads one message per connection with msginout, runs the handler on a new
 * HiMessageContext and writes the reply with msginout. When no message is read or the handler
 * fails, it logs and closes the connection without a reply.
 */
package com.brinofen.protocol.tcp.imp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.pubinterface.IHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HiTcpSynListener implements IServerInitListener {
	protected HiMessageInOut msginout;
	private int port;
	private IHandler handler;
	private Logger log;

	public void setPort(int port) {
		this.port = port;
	}

	/** Length digits before each message; 0 leaves the framing to msginout. */
	public void setPreLen(int preLen) {
		msginout.setPreLen(preLen);
	}

	public void setHandler(IHandler handler) {
		this.handler = handler;
	}

	public void serverInit(ServerEvent event) throws HiException {
		log = event.getLog();
	}

	/** Starts listening and returns the port it listens on (the given one, or a free one for 0). */
	public int start() throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (Exception e) {
					log.error("message refused, connection closed: " + e.getMessage(), e);
				}
			}
		}, "HiTcpSynListener-" + server.getLocalPort()).start();
		return server.getLocalPort();
	}

	private void serve(Socket socket) throws IOException, HiException {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(new HiMessage(null, null));
		HiMessageContext.setCurrentContext(ctx);
		if (msginout.read(socket.getInputStream(), ctx.getCurrentMsg()) <= 0) {
			log.warn("no message read, connection closed");
			return;
		}
		handler.process(ctx);
		msginout.write(socket.getOutputStream(), ctx.getCurrentMsg());
	}
}
