/*
 * Checks that a traced RMI call over loopback carries the caller's trace to the server, and that
 * the RMI context payload refuses header values that are not strings. Main exports HelloImpl and
 * calls it inside a transaction, in an agent JVM with RMI instrumentation on. It prints both the
 * reply and the line the reply should equal, and the test compares the two.
 */
package valvadex.agent.instrumentation.rmi;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.instrumentation.rmi.trace.RmiContextDispatcher;
import valvadex.agent.instrumentation.rmi.trace.RmiContextPayload;
import valvadex.agent.instrumentation.rmi.trace.RmiContextPropagator;
import valvadex.agent.instrumentation.rmi.trace.RmiTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class RmiASMTest {

	public interface Hello extends Remote {
		String hello() throws RemoteException;
	}

	public static class HelloImpl implements Hello {
		public String hello() {
			TraceContext c = TraceContextManager.getLocalContext();
			// Reports the server-side context as service_name|mtid|mcaller_txid, or none when the
			// call arrived without a context.
			return c == null ? "none" : c.service_name + "|" + c.mtid + "|" + c.mcaller_txid;
		}
	}

	public static class Main {
		// Only woven code names them, so the test build would not compile them otherwise.
		static Class<?>[] woven = { RmiTrace.class, RmiContextPropagator.class, RmiContextDispatcher.class };

		public static void main(String[] args) throws Exception {
			// Makes the exported stub point at the loopback address; port 0 below lets the system
			// pick a free port.
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			HelloImpl impl = new HelloImpl();
			Hello stub = (Hello) UnicastRemoteObject.exportObject(impl, 0);
			TraceContext ctx = TxTrace.startTx("rmi-client");
			ctx.mtid = 4242;
			System.out.println("server=" + stub.hello());
			System.out.println("expected=[RMI] Hello|4242|" + ctx.txid);
			TxTrace.endTx(ctx, null);
			System.exit(0);
		}
	}

	@Test
	public void loopbackCallCarriesTraceToServer() throws Exception {
		String out = AgentHarness.run(Main.class, "ConfInstrumentation.instrumentation_rmi_enabled=true");
		int i = out.indexOf("expected=");
		assertTrue(out, i > 0);
		// Takes the rest of the expected= line, and trim drops a trailing carriage return. With a
		// txid of 77, the server line must read server=[RMI] Hello|4242|77.
		String expected = out.substring(i + "expected=".length()).split("\\s*\\n")[0].trim();
		assertTrue(out, out.contains("server=" + expected));
	}

	@Test(expected = InvalidClassException.class)
	public void payloadReadsOnlyStringHeaders() throws Exception {
		HashMap<String, Object> headers = new HashMap<String, Object>();
		// A Date value in the headers map must make read throw InvalidClassException instead of
		// returning the map.
		headers.put("sent", new Date(0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(headers);
		out.close();
		RmiContextPayload.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}
}
