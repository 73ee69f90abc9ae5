/*
 * Forwards each HTTP request body to a TCP service at host and port and writes the reply bytes
 * back as the response body. The defaults can be overridden by init parameters. The outbound
 * payload is a fixed 30-byte header holding the calling-line-id header value, followed by the
 * request body. Any failure is logged to the system error log and rethrown as a ServletException.
 */
package com.brinofen.wap;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.util.HiConvHelper;
import com.brinofen.util.HiServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

public class DoServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	String host = "127.0.0.1";
	int port = 20070;
	int hdLen = 30;
	Logger log = HiLog.getErrorLogger("SYS.log");
	Logger trc = HiLog.getLogger("webdoservlet.trc");
	private static final String HD_UEC = "x_CTRL-Req";
	private static final String MBL_ITM = "x-calling-line-id";

	public void init(ServletConfig config) throws ServletException {
		if (config.getInitParameter("host") != null)
			host = config.getInitParameter("host");
		if (config.getInitParameter("port") != null)
			port = Integer.parseInt(config.getInitParameter("port"));
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if (trc.isInfoEnabled())
			trc.info("==================Http Request Begin================");
		try {
			// The array starts zero-filled. A caller id shorter than hdLen leaves trailing zero
			// bytes, and a longer one is cut at hdLen.
			byte[] retBytes = new byte[hdLen];

			byte[] mbl_no = request.getHeader(MBL_ITM).getBytes();
			int l = mbl_no.length;
			for (int i = 0; (i < l) && (i < hdLen); i++)
				retBytes[i] = mbl_no[i];

			// A length of -1 (unknown) makes readBody read until end of stream instead of reading
			// a fixed count.
			int len = request.getContentLength();
			InputStream in = request.getInputStream();

			byte[] bs = readBody(in, len);
			len = bs.length;
			if (trc.isDebugEnabled()) {
				trc.debug("Get Msg Body Length[" + len + "] VALUE["
						+ HiConvHelper.bcd2AscStr(bs) + "]");
			}
			retBytes = ArrayUtils.addAll(retBytes, bs);
			try {
				retBytes = HiServiceRequest
						.invoke(host, port, 8, retBytes);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}

			// A null reply is sent as an empty body with content length 0.
			if (retBytes == null)
				len = 0;
			else
				len = retBytes.length;
			response.setContentLength(len);
			OutputStream out = response.getOutputStream();
			if (retBytes != null)
				out.write(retBytes);
			out.flush();
			if (trc.isDebugEnabled())
				trc.debug("Response Msg Body Length[" + len + "] VALUE["
						+ HiConvHelper.bcd2AscStr(retBytes) + "]");
		} catch (Throwable t) {
			log.error(t, t);
			throw new ServletException(t.getMessage());
		}
		if (trc.isInfoEnabled())
			trc.info("==================Http Request End================");
	}

	/**
	 * With a known length, reads exactly len bytes in chunks of at most 1024 and throws if the
	 * stream ends first. For example, len 2500 reads 1024, 1024, then 452. With a negative length
	 * it reads until end of stream and never throws for a short count.
	 */
	private byte[] readBody(InputStream in, int len) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(
				(len > 0 && len < 1024) ? len : 1024);
		byte[] chunk = new byte[1024];
		int count = 0;
		while (len < 0 || count < len) {
			int readlen = in.read(chunk, 0, (len < 0) ? chunk.length : Math
					.min(chunk.length, len - count));
			if (readlen == -1) {
				break;
			}
			buf.write(chunk, 0, readlen);
			count += readlen;
		}
		if (len >= 0 && count != len) {
			throw new IOException("data is not receive completed:(" + len
					+ "," + count + ")");
		}
		return buf.toByteArray();
	}

	/**
	 * Fills the whole array in reads of at most 1024 bytes and throws if the stream ends before
	 * the array is full.
	 */
	private int read(InputStream in, byte[] out) throws IOException {
		int len = out.length;
		int count = 0;

		for (int readlen; count < len;) {
			readlen = in.read(out, count, (len - count < 1024) ? len - count
					: 1024);
			if (readlen == -1) {
				break;
			}
			count += readlen;
		}

		if (count != len) {
			throw new IOException("data is not receive completed:(" + len
					+ "," + count + ")");
		} else {
			return len;
		}
	}
}
