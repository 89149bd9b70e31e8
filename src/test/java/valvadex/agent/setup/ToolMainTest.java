/*
 * Starts a tool's main() in its own JVM with a new home and conf file. It then checks what the
 * tool sends to a TestCollector or prints to standard output. start() must run before
 * collector.accept(), because the accept waits for that child to connect. The @After method kills
 * the child and closes the collector.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.net.TestCollector;
import valvadex.agent.test.ResMon;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TextPack;
import valvadex.util.FileUtil;

/**
 * The command-line tools as a user runs them: each main() in a JVM of its own with a fresh
 * valvadex.home, WsPing and WsInventory against a test collector.
 */
public class ToolMainTest {
	Process child;
	TestCollector collector;

	@After
	public void stop() throws Exception {
		if (child != null) {
			child.destroy();
			// Waiting for the child keeps its process from outliving the test.
			child.waitFor();
		}
		if (collector != null)
			collector.close();
	}

	void start(Class<?> main, String conf, String oname) throws Exception {
		File home = File.createTempFile("valvadex", "home");
		home.delete();
		home.mkdirs();
		File file = new File(home, "valvadex.conf");
		FileUtil.save(file, conf.getBytes());
		// ResMon puts its own valvadex.home in place; the file setting still finds the conf.
		child = AgentHarness.jvm("-Dvalvadex.home=" + home, "-Dvalvadex.config.file=" + file, "-Doname=" + oname, "-cp",
				System.getProperty("java.class.path"), main.getName()).start();
	}

	@Test(timeout = 30000)
	public void wsPingSendsItsNameAndCounters() throws Exception {
		collector = new TestCollector(1001);
		start(WsPing.class, collector.conf(), "ping-1");
		collector.accept();
		TextPack name = collector.next(TextPack.class);
		assertEquals(13, name.xtype);
		assertEquals("ping-1", name.text);
		// The name pack's hash and the counter's oid must both equal the oid the handshake
		// carried.
		assertEquals(collector.handshakeOid, name.hash);
		CounterPack1 c = collector.next(CounterPack1.class);
		assertEquals(1001, c.pcode);
		assertEquals(collector.handshakeOid, c.oid);
		// The count must agree with its slices; for example, slices of 1, 0 and 2 need an
		// active_tx_count of 3.
		assertEquals(c.active_tx_slice[0] + c.active_tx_slice[1] + c.active_tx_slice[2], c.active_tx_count);
	}

	@Test(timeout = 30000)
	public void wsInventorySendsInventoryAtOnce() throws Exception {
		collector = new TestCollector(1002);
		start(WsInventory.class, collector.conf(), "inv-1");
		collector.accept();
		AgentPropertyPack p = collector.next(AgentPropertyPack.class);
		assertEquals(collector.handshakeOid, p.oid);
		assertEquals("inv-1", p.get("oname"));
		assertEquals("2", p.get("nCores"));
		assertEquals("8192", p.get("memTotal"));
	}

	@Test(timeout = 30000)
	public void resMonPrintsNumbers() throws Exception {
		start(ResMon.class, "", "resmon");
		BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()));
		// Skips output until a line shows hh:mm:ss followed by four tab-separated numbers, such as
		// 12:34:56 1.5, 2, -3 and 4,000; the 30 s timeout bounds the wait.
		while (!r.readLine().matches("\\d\\d:\\d\\d:\\d\\d -?[\\d.,]+(\\t-?[\\d.,]+){3}"))
			;
	}
}
