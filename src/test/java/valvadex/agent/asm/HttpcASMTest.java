/*
 * Checks that calls made through a woven HttpURLConnection subclass are counted on the current
 * transaction and released again, both for a success and for an HTTP error. A local HttpServer
 * answers /ok with 200 and any other path with 404, both with the two-byte body "hi". Conn is
 * loaded as app.Conn and forwards to a JDK connection to that server.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.TransformingLoader;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

public class HttpcASMTest {

	/** An HttpURLConnection implementation, as a vendor's would be, over the JDK's own. */
	public static class Conn extends HttpURLConnection {
		/**
		 * The JDK's connection to the same URL; Conn adds nothing of its own beyond returning
		 * false from usingProxy.
		 */
		private final HttpURLConnection d;

		public Conn(URL url) throws IOException {
			super(url);
			d = (HttpURLConnection) url.openConnection();
		}

		public InputStream getInputStream() throws IOException {
			return d.getInputStream();
		}

		public String getHeaderField(int n) {
			return d.getHeaderField(n);
		}

		public void setRequestProperty(String key, String value) {
			d.setRequestProperty(key, value);
		}

		public void connect() throws IOException {
			d.connect();
		}

		public void disconnect() {
			d.disconnect();
		}

		public boolean usingProxy() {
			return false;
		}
	}

	@Test
	public void urlConnectionCallReachesTraceHttpc() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// URLs are built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				int status = ex.getRequestURI().getPath().equals("/ok") ? 200 : 404;
				// The length 2 matches the bytes of "hi" written below.
				ex.sendResponseHeaders(status, 2);
				OutputStream out = ex.getResponseBody();
				out.write("hi".getBytes());
				out.close();
			}
		});
		server.start();
		TraceContext ctx = TxTrace.startTx("httpc-test");
		try {
			Class<?> c = new TransformingLoader().rename(Conn.class, "app/Conn").loadClass("app.Conn");
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Built by reflection because app.Conn exists only in the transforming loader; the
			// cast works since HttpURLConnection is the JDK's own class.
			HttpURLConnection conn = (HttpURLConnection) c.getConstructor(URL.class).newInstance(new URL(base + "/ok"));
			InputStream in = conn.getInputStream();
			assertEquals('h', in.read());
			in.close();
			assertEquals(1, ctx.httpc_count);
			assertEquals("active call released", 0, ctx.active_httpc_hash);

			conn = (HttpURLConnection) c.getConstructor(URL.class).newInstance(new URL(base + "/missing"));
			try {
				// For the 404 the JDK connection throws an IOException from getInputStream; the
				// call must still be counted and its active hash cleared.
				conn.getInputStream();
			} catch (IOException expected) {
			}
			assertEquals("a failed call ends too", 2, ctx.httpc_count);
			assertEquals(0, ctx.active_httpc_hash);
		} finally {
			TxTrace.endTx(ctx, null);
			server.stop(0);
		}
	}
}
