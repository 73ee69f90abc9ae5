/*
 * Checks that HiMessageUtils.callhost runs the service registered under a code and returns the
 * resulting ETF, and that it throws HiException for a code with no service.
 */
package com.brinofen.wap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.util.HiServiceRequest;

import org.junit.Test;

public class HiMessageUtilsTest {
	@Test
	public void callhostRunsTheRegisteredService() throws HiException {
		HiServiceRequest.register("T001", ctx -> ctx.getCurrentMsg().getETFBody()
				.setGrandChildNode("RSP", ctx.getCurrentMsg().getHeadItem("SCH")));
		// The service copies head item SCH into RSP, so rq is the value callhost placed in SCH,
		// even with a null ETF passed in.
		HiETF etf = HiMessageUtils.callhost("T001", null);
		assertEquals("rq", etf.getChildValue("RSP"));
		assertThrows(HiException.class, () -> HiMessageUtils.callhost("T404", etf));
	}
}
