/*
 * Drives a live agent session against a TestCollector. connect() points the agent's conf file at
 * the collector, accepts the connection and waits for the session, and every test then reads or
 * writes frames on that one socket. Tests run in name order. Two of them drop the socket and call
 * c.accept() again so the next test still has a session, and the z-named test, which drops it for
 * good, runs last. close() restores the conf file, the clock and the session flag.
 */
package valvadex.agent.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TestCollector.Frame;
import valvadex.agent.open.OpenMxEng;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.open.OpenMx;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.SysJMX;

/**
 * An agent session against a test collector on 127.0.0.1 that speaks the protocol with the
 * project's own classes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentSessionTest {
	static final long PCODE = 1001;
	static TestCollector c;
	static File confFile;
	static byte[] confBefore;

	@BeforeClass
	public static void connect() throws Exception {
		c = new TestCollector(PCODE);
		// Turns a unique temp name into a directory that holds the agent's conf file.
		File dir = File.createTempFile("valvadex", "conf");
		dir.delete();
		dir.mkdirs();
		System.setProperty("valvadex.config.file", new File(dir, "valvadex.conf").getPath());
		Configure conf = Configure.getInstance();
		// Another test may have fixed the file already; it gets its text back afterwards.
		confFile = conf.getPropertyFile();
		confBefore = FileUtil.readAll(confFile);
		write(confFile, c.conf());
		conf.reload();
		Configure.TCP_SESSION_ALLOWED = true;
		SecurityMaster.getInstance().init();
		// Packs other tests queued would go out first.
		while (TcpRequestMgr.getInstance().poll() != null)
			;

		// The collector's accept blocks, up to its socket timeout, until the agent connects and
		// sends its handshake; waitForConnection then waits on the agent side as well.
		c.accept();
		TcpSession.getInstance().waitForConnection();
	}

	@AfterClass
	public static void close() throws Exception {
		Configure.TCP_SESSION_ALLOWED = false;
		// Undoes the one-hour clock shift that collectorRequestsAreServed leaves behind.
		DateUtil.setServerTime(System.currentTimeMillis());
		if (confBefore == null)
			confFile.delete();
		else
			FileUtil.save(confFile, confBefore);
		Configure.getInstance().reload();
		c.close();
	}

	@Test
	public void sessionCarriesBootAndCounter() throws Exception {
		SecurityMaster sm = SecurityMaster.getInstance();
		// These are the handshake fields the collector recorded in accept(): code -1, the
		// configured pcode and this agent's oid, with a body that decrypts to hello, the oname and
		// the IP.
		assertEquals(-1, c.handshakeCode);
		assertEquals(PCODE, c.handshakePcode);
		assertEquals(sm.OID, c.handshakeOid);
		DataInputX hello = new DataInputX(c.handshake);
		assertEquals("hello", hello.readText());
		assertEquals(sm.ONAME, hello.readText());
		assertEquals(sm.IP, hello.readInt());

		ParamPack boot = new ParamPack();
		boot.put("java.version", "1.8-test");
		DataPackSender.sendBoot(boot);
		CounterPack1 counter = new CounterPack1();
		counter.tps = 12.5f;
		counter.heap_use = 4321;
		DataPackSender.send(counter);

		// Boot and counter must reach the collector with the pcode and oid stamped on them; next()
		// matches the tps of 12.5 as id 12.
		ParamPack b = (ParamPack) next(ParamPack.class, 2).pack;
		assertEquals(PCODE, b.pcode);
		assertEquals(sm.OID, b.oid);
		assertEquals("1.8-test", b.table.get("java.version").toString());
		CounterPack1 c = (CounterPack1) next(CounterPack1.class, 12).pack;
		assertEquals(sm.OID, c.oid);
		assertEquals(12.5f, c.tps, 0.001f);
		assertEquals(4321, c.heap_use);
	}

	@Test
	public void encryptLevelDecidesFlag() throws Exception {
		Configure conf = Configure.getInstance();
		// encrypt_level, counter flag, boot flag
		int[][] rules = { { 1, 0, 1 }, { 2, 1, 2 }, { 0, 2, 2 } };
		try {
			for (int i = 0; i < rules.length; i++) {
				conf.encrypt_level = rules[i][0];
				CounterPack1 c = new CounterPack1();
				c.tps = 100 + i;
				DataPackSender.send(c);
				assertEquals(rules[i][1], next(CounterPack1.class, 100 + i).code);
				DataPackSender.sendBoot(new ParamPack());
				assertEquals(rules[i][2], next(ParamPack.class, 2).code);
			}
		} finally {
			conf.encrypt_level = 2;
		}
	}

	@Test
	public void collectorRequestsAreServed() throws Exception {
		// A frame with another transfer key is dropped; the clock follows the one that has it.
		long hour = 3600 * 1000L;
		ParamPack sync = new ParamPack();
		sync.id = TcpRequestMgr.TIME_SYNC;
		sync.put("time", System.currentTimeMillis() + 5 * hour);
		// This time-sync frame is five hours ahead but carries the wrong transfer key. The next
		// one is one hour ahead, hidden, and carries the right key.
		request(0, c.transferKey + 1, sync);
		sync.put("time", System.currentTimeMillis() + hour);
		request(1, c.transferKey, sync);
		long delta = 0;
		// Polls up to 100 times at 50 ms until the agent clock is at least half an hour ahead.
		// With hour = 3,600,000 ms, a delta within 60,000 ms of it passes, while taking the
		// five-hour frame would give about 18,000,000.
		for (int i = 0; i < 100 && delta < hour / 2; i++) {
			Thread.sleep(50);
			delta = DateUtil.currentTime() - System.currentTimeMillis();
		}
		assertEquals(hour, delta, 60000);

		ParamPack load = new ParamPack();
		load.id = TcpRequestMgr.CONF_LOAD_TEXT;
		request(2, c.transferKey, load);
		String text = ((ParamPack) next(ParamPack.class, TcpRequestMgr.CONF_LOAD_TEXT).pack).table.get("text").toString();
		assertTrue(text.startsWith("accesskey="));

		ParamPack save = new ParamPack();
		save.id = TcpRequestMgr.CONF_SAVE_TEXT;
		save.put("text", text + "realtime_interval=7000\n");
		request(2, c.transferKey, save);
		ParamPack saved = (ParamPack) next(ParamPack.class, TcpRequestMgr.CONF_SAVE_TEXT).pack;
		assertEquals("true", saved.table.get("success").toString());
		// Reloading from the saved file must pick up the appended realtime_interval=7000.
		Configure.getInstance().reload();
		assertEquals(7000, Configure.getInstance().realtime_interval);

		ParamPack info = new ParamPack();
		info.id = TcpRequestMgr.CONF_KEY_VALUE;
		request(0, c.transferKey, info);
		assertTrue(((ParamPack) next(ParamPack.class, TcpRequestMgr.CONF_KEY_VALUE).pack).table.get("info") instanceof MapValue);
	}

	@Test
	public void keyResetReplyMustMatchPcodeAndOid() {
		SecurityMaster sm = SecurityMaster.getInstance();
		byte[] body = { 1, 2, 3 };
		TcpSession s = TcpSession.getInstance();
		// readKeyReset returns the body only when both pcode and oid match this agent; a change of
		// one in either gives null.
		assertArrayEquals(body, s.readKeyReset(new DataInputX(TestCollector.frame(-1, sm.PCODE, sm.OID, 0, body))));
		assertNull(s.readKeyReset(new DataInputX(TestCollector.frame(-1, sm.PCODE + 1, sm.OID, 0, body))));
		assertNull(s.readKeyReset(new DataInputX(TestCollector.frame(-1, sm.PCODE, sm.OID + 1, 0, body))));
		assertEquals(c.transferKey, CypherConf.TRANSFER_KEY);
	}

	@Test
	public void openMxSendsCpuTimeInMillis() {
		ConfOpenMx.openmx_enabled = true;
		OpenMxEng.getInstasnce();
		try {
			for (OpenMx mx : ((OpenMxPack) next(OpenMxPack.class, 0).pack).records)
				if (mx.metric.equals("process_cputime_total"))
					assertTrue(mx.value > 0 && mx.value <= SysJMX.getProcessCPUnano() / 1000000);
		} finally {
			ConfOpenMx.openmx_enabled = false;
		}
	}

	/** A bumped auto oname counter drops the session; the reopen asks the collector for an oname. */
	@Test
	public void sessionResetAsksServerForOname() throws Exception {
		Configure conf = Configure.getInstance();
		conf.auto_oname_enabled = true;
		conf.auto_oname_reset++;
		// Bumping auto_oname_reset makes the agent reconnect. The second byte of its new frame is
		// the code, read as 0 to 255, so 252 casts to the expected -4.
		Socket again = c.server.accept();
		again.setSoTimeout(10000);
		again.getInputStream().read();
		int code = again.getInputStream().read();
		conf.auto_oname_enabled = false;
		again.close();
		c.socket.close();
		c.accept();
		assertEquals(-4, (byte) code);
	}

	/** A workspace agent given sysid 0 must close the socket it opened. */
	@Test
	public void workspaceWithoutSysidClosesSocket() throws Exception {
		SecurityMaster sm = SecurityMaster.getInstance();
		SecurityMaster.isWorkspace = true;
		// Dropping the session makes the agent reconnect. Its handshake frame is read field by
		// field and answered with code -7 and a body holding sysid 0.
		c.socket.close();
		Socket again = c.server.accept();
		again.setSoTimeout(10000);
		DataInputX in2 = new DataInputX(again.getInputStream());
		in2.readByte();
		assertEquals(-7, in2.readByte());
		in2.readLong();
		in2.readInt();
		in2.readInt();
		in2.readIntBytes(1024);
		again.getOutputStream().write(TestCollector.frame(-7, PCODE, 0, 0, new DataOutputX().writeInt(0).toByteArray()));
		try {
			// End of stream shows that the agent closed the socket; the 10 s socket timeout bounds
			// the wait.
			assertEquals(-1, again.getInputStream().read());
		} finally {
			SecurityMaster.isWorkspace = false;
			// Restores the pcode on both SecurityMaster and Configure before reconnecting, so
			// later frames carry PCODE again.
			sm.PCODE = Configure.PCODE = PCODE;
			again.close();
		}
		c.accept();
	}

	/**
	 * Runs last: the session is dropped, and the reconnect gets a key-reset reply over the
	 * 1024-byte cap. The agent must close that socket rather than leave it open.
	 */
	@Test
	public void zFailedHandshakeClosesSocket() throws Exception {
		c.socket.close();
		Socket again = c.server.accept();
		again.setSoTimeout(10000);
		DataInputX in2 = new DataInputX(again.getInputStream());
		in2.readByte();
		byte code = in2.readByte();
		long pcode = in2.readLong();
		int oid = in2.readInt();
		in2.readInt();
		in2.readIntBytes(1024);
		// Echoes the agent's code, pcode and oid, so that only the 2000-byte body breaks the
		// rules.
		again.getOutputStream().write(TestCollector.frame(code, pcode, oid, 0, new byte[2000]));
		assertEquals(-1, again.getInputStream().read());
		again.close();
	}

	/**
	 * Reads frames until a pack of the type arrives with the id (a ParamPack's id, a CounterPack1's
	 * tps); others, such as the agent's time-sync request, are skipped.
	 */
	static Frame next(Class<?> type, int id) {
		while (true) {
			Frame f = c.read();
			if (f.pack instanceof ParamPack && ((ParamPack) f.pack).id != id)
				continue;
			if (f.pack instanceof CounterPack1 && (int) ((CounterPack1) f.pack).tps != id)
				continue;
			if (type.isInstance(f.pack))
				return f;
		}
	}

	static void request(int flag, int trkey, ParamPack p) {
		byte[] b = new DataOutputX().writePack(p).toByteArray();
		// Flag 1 hides and flag 2 encrypts with the session cypher from the handshake; any other
		// flag sends the pack as written.
		b = flag == 1 ? c.session.hide(b) : flag == 2 ? c.session.encrypt(b) : b;
		SecurityMaster sm = SecurityMaster.getInstance();
		c.send(flag, sm.PCODE, sm.OID, trkey, b);
	}

	static void write(File f, String text) throws Exception {
		FileOutputStream o = new FileOutputStream(f);
		o.write(text.getBytes());
		o.close();
	}
}
