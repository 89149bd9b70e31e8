/*
 * Checks that an outgoing HttpURLConnection call made inside a transaction is recorded as an
 * HTTP-call step and sends the trace caller header. A local HttpServer stores the header named by
 * ConfMTrace._trace_mtrace_caller_key in received. It answers 503 for paths starting with /fail
 * and 200 otherwise. call() wraps getResponseCode between TraceHttpc.startHttpc and endHttpc, and
 * the finished profile is read back through SentProfiles.
 */
package valvadex.agent.trace;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.SentProfiles;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class TraceHttpcTest {

	/**
	 * A one-element array lets the server's handler thread pass the header value back to the test.
	 */
	static String[] received = new String[1];

	static HttpServer server() throws Exception {
		// Port 0 makes the system pick a free port on the loopback address; the test reads the
		// actual port back from getAddress.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				received[0] = ex.getRequestHeaders().getFirst(ConfMTrace._trace_mtrace_caller_key);
				// A length of -1 tells HttpExchange that the response has no body.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/fail") ? 503 : 200, -1);
				ex.close();
			}
		});
		s.start();
		return s;
	}

	static Object call(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// startHttpc runs before getResponseCode opens the connection, so any header it adds is
		// still part of the request.
		Object stat = TraceHttpc.startHttpc("sun/net/www/protocol/http/HttpURLConnection", "getResponseCode", "()I", c,
				new Object[0]);
		TraceHttpc.endHttpc(stat, c.getResponseCode(), null);
		return stat;
	}

	@Test
	public void outgoingCallIsAStepAndCarriesTheTraceHeader() throws Exception {
		SentProfiles.init();
		HttpServer s = server();
		// Slot 0 holds the object handed to the start plugin and slot 1 the one handed to the end
		// plugin. Both are expected to be the connection itself.
		final Object[] plugged = new Object[2];
		PluginHttpCallStart.plugIn = new HttpCallStart() {
			public void process(TraceContext $ctx, Object $req) {
				plugged[0] = $req;
			}
		};
		PluginHttpCallEnd.plugIn = new HttpCallEnd() {
			public void process(TraceContext $ctx, Object $resp) {
				plugged[1] = $resp;
			}
		};
		try {
			int port = s.getAddress().getPort();
			TraceContext ctx = TxTrace.startTx("call-partner");
			// Gives the context a fixed id, so the header value can be predicted through
			// transferMTID_CALLERTX with the step's stepId.
			ctx.mtid = 77;
			ctx.mtid_build_checked = true;
			HttpcContext hc = (HttpcContext) call(port, "/api/ping");
			HttpcStepX step = (HttpcStepX) hc.step;
			assertEquals(ctx.transferMTID_CALLERTX(step.stepId), received[0]);
			assertSame(hc.hookArgs._this, plugged[0]);
			assertSame(hc.hookArgs._this, plugged[1]);
			call(port, "/fail/now");
			TxTrace.endTx(ctx, null);

			ProfilePack p = SentProfiles.find("call-partner");
			// Two calls give httpcCount 2, and the steps appear in call order.
			assertEquals(2, p.transaction.httpcCount);
			Step[] steps = SentProfiles.steps(p);
			HttpcStepX ok = (HttpcStepX) steps[0], failed = (HttpcStepX) steps[1];
			assertEquals(HashUtil.hash("/api/ping"), ok.url);
			assertEquals(HashUtil.hash("127.0.0.1"), ok.host);
			assertEquals(port, ok.port);
			// The 200 answer leaves error at 0, while the 503 answer is expected to set a non-zero
			// error on its step.
			assertEquals(200, ok.status);
			assertEquals(0, ok.error);
			assertEquals(503, failed.status);
			assertTrue(failed.error != 0);
		} finally {
			// The plugin hooks are static, so they are cleared in finally to keep them out of
			// other tests; stop(0) shuts the server down without waiting.
			PluginHttpCallStart.plugIn = null;
			PluginHttpCallEnd.plugIn = null;
			s.stop(0);
		}
	}
}
