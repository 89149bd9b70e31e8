/*
 * Checks that Step.toBytes and Step.toObjects carry each step kind through in order, coming back
 * as the same class with its fields. It also checks that HttpcStepX.VERSION decides which fields
 * are written.
 */
package valvadex.lang.step;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.lang.value.DecimalValue;

public class StepTest {

	@Test
	public void everyTypeRoundTrips() {
		MethodStepX method = new MethodStepX();
		method.hash = -11;
		// 70000 is beyond the 16-bit range, so the full width of elapsed is exercised.
		method.elapsed = 70000;
		method.exception = "java.io.IOException";
		SqlStepX sql = new SqlStepX();
		sql.parent = 0;
		sql.index = 1;
		sql.start_time = 5;
		sql.hash = 22;
		sql.dbc = 33;
		// Long.MAX_VALUE checks that error is kept at full long width.
		sql.error = Long.MAX_VALUE;
		HttpcStepX httpc = new HttpcStepX();
		httpc.url = 1;
		httpc.host = 2;
		httpc.port = 8080;
		httpc.status = 503;
		httpc.stepId = 1234567890123L;
		httpc.driver = "RMI";
		MessageStep msg = new MessageStep();
		msg.hash = 7;
		msg.desc = "desc";
		MessageStepX msgx = new MessageStepX();
		msgx.title = "HTTP-HEADERS";
		msgx.setAttr("ctxid", new DecimalValue(99));
		SocketStep sock = new SocketStep();
		sock.ipaddr = new byte[] { 127, 0, 0, 1 };
		sock.port = 6600;
		SecureMsgStep sec = new SecureMsgStep();
		sec.value = new byte[] { 1, 2, 3 };
		sec.crc = -3;

		Step[] r = Step.toObjects(Step.toBytes(new Step[] { method, sql, httpc, msg, msgx, sock, sec }));

		assertEquals(7, r.length);
		MethodStepX m = (MethodStepX) r[0];
		// The method step's parent was never set and reads back as -1.
		assertEquals(-1, m.parent);
		assertEquals(-11, m.hash);
		assertEquals(70000, m.elapsed);
		assertEquals("java.io.IOException", m.exception);
		SqlStepX s = (SqlStepX) r[1];
		assertEquals(0, s.parent);
		assertEquals(1, s.index);
		assertEquals(5, s.start_time);
		assertEquals(33, s.dbc);
		assertEquals(Long.MAX_VALUE, s.error);
		HttpcStepX h = (HttpcStepX) r[2];
		assertEquals(8080, h.port);
		assertEquals(503, h.status);
		assertEquals(1234567890123L, h.stepId);
		assertEquals("RMI", h.driver);
		assertEquals("desc", ((MessageStep) r[3]).desc);
		// The DecimalValue attribute reads back and prints as 99.
		assertEquals("99", ((MessageStepX) r[4]).attr.get("ctxid").toString());
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, ((SocketStep) r[5]).ipaddr);
		assertEquals(-3, ((SecureMsgStep) r[6]).crc);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((SecureMsgStep) r[6]).value);
	}

	@Test
	public void httpcVersion1LeavesOutCallerFields() {
		HttpcStepX h = new HttpcStepX();
		h.status = 200;
		h.stepId = 5;
		h.driver = "x";
		MessageStep after = new MessageStep();
		after.desc = "next";
		int old = HttpcStepX.VERSION;
		// VERSION is static, so it is set to 1 only inside try and restored in finally.
		HttpcStepX.VERSION = 1;
		try {
			Step[] r = Step.toObjects(Step.toBytes(new Step[] { h, after }));
			assertEquals(200, ((HttpcStepX) r[0]).status);
			// Version 1 leaves out stepId and driver, so they read back as 0 and null. The
			// following step still decodes, showing the reader consumes exactly what was written.
			assertEquals(0, ((HttpcStepX) r[0]).stepId);
			assertNull(((HttpcStepX) r[0]).driver);
			assertEquals("next", ((MessageStep) r[1]).desc);
		} finally {
			HttpcStepX.VERSION = old;
		}
	}
}
