/*
 * Runs DoServlet in an embedded Jetty server that forwards to the SIM listener from HiExampleHost,
 * and checks the HTTP round trip. The packet is command 21, length 000A and body 1122, then GCDATA
 * and the MAC over those five bytes. The reply carries a 30-byte header built from the
 * x-calling-line-id value. A missing caller id or a broken MAC gives HTTP 500.
 */
package com.brinofen.wap;

import static com.brinofen.HiTestSupport.context;
import static com.brinofen.HiTestSupport.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinofen.example.HiExampleHost;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.mpp.HiHsmUtilshsm;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class DoServletTest {
	private static HttpURLConnection post(String url, String mobile, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		if (mobile != null)
			c.setRequestProperty("x-calling-line-id", mobile);
		c.getOutputStream().write(body);
		return c;
	}

	@Test
	public void requestIsAnsweredByTheSimListener() throws Exception {
		HiMessageContext ctx = context(new HiETF());
		int simPort = HiExampleHost.startSim(0);
		HiATLParam key = HiExampleHost.simKey();
		key.put("GCDATA", "12345678");
		// MACdata is the hex of the first five packet bytes, so the MAC covers command, length and
		// body.
		key.put("MACdata", "21000A1122");
		new HiHsmUtilshsm().HsmMACGen(key, ctx);
		byte[] packet = HiConvHelper.ascStr2Bcd("21000A1122" + "12345678" + node(ctx, "MAC_HEX"));

		// Port 0 binds a free port. The real port is read from the connector after start.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler web = new ServletContextHandler();
		ServletHolder holder = web.addServlet(DoServlet.class, "/*");
		holder.setInitParameter("host", "127.0.0.1");
		holder.setInitParameter("port", String.valueOf(simPort));
		server.setHandler(web);
		server.start();
		try {
			String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
			HttpURLConnection ok = post(url, "13800138000", packet);
			assertEquals(200, ok.getResponseCode());
			byte[] reply = ok.getInputStream().readAllBytes();
			byte[] header = Arrays.copyOf("13800138000".getBytes(), 30);
			// The same reply layout as HiSimHandlerTest: header, length 13, command, length 10 and
			// body, then 8 more bytes.
			assertArrayEquals(ArrayUtils.addAll(header, new byte[] { 13, 0x21, 0, 10, 0x11, 0x22 }), Arrays.copyOf(reply, 36));
			assertEquals(44, reply.length);
			// Without the x-calling-line-id header the servlet answers 500.
			assertEquals(500, post(url, null, packet).getResponseCode());
			packet[packet.length - 1] ^= 1;
			// A flipped MAC byte gets no reply from the listener, which the servlet reports as
			// 500.
			assertEquals(500, post(url, "13800138000", packet).getResponseCode());
		} finally {
			server.stop();
		}
	}
}
