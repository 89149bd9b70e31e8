/*
 * Runs as a standalone process that registers as an agent and then reports generated performance
 * counters forever. main sets up Configure and SecurityMaster from system properties, seeds
 * KeyGen, waits for the TCP session and sends the name text and agent properties. It then loops:
 * sendAgentProperty (throttled by the static last_sent), sleepx to the next 5-second boundary, and
 * one CounterPack1 filled with random load figures and HeapSimula heap values.
 */
package valvadex.agent.setup;

import java.util.Properties;
import java.util.Random;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.AgentProperty;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.setup.simula.HeapSimula;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.IPUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class WsPing {

	public static void main(String[] args) {
		short prodid = (short) CastUtil.cint(System.getProperty("prodid", "101"));
		short sysid = (short) CastUtil.cint(System.getProperty("sysid", "1"));
		String oname = System.getProperty("valvadex.name");
		// A set oname property overrides valvadex.name.
		oname = System.getProperty("oname", oname);

		// Needs valvadex.name or oname set, or hashCode throws on null. Without an ip property the
		// host ip ends in the low byte of the name hash, so the same name always gives the same
		// address.
		String host_ip = System.getProperty("ip", "10.10.1." + (oname.hashCode() & 0xff));

		System.setProperty("valvadex.disabled", "true");

		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(WsPing.class);
			System.setProperty("valvadex.home", home);
		}
		Configure conf = Configure.getInstance();
		conf.waitForInit();
		Configure.TCP_SESSION_ALLOWED = true;
		SecurityMaster sm = SecurityMaster.getInstance();
		sm.PROD_ID = prodid;
		sm.SYS_ID = sysid;
		// PROD_ID and SYS_ID are assigned before init runs; ONAME is assigned only after it.
		sm.init();
		sm.ONAME = oname;
		System.setProperty("valvadex.name", oname);
		Logo.print();

		// Shift binds tighter than XOR, so the pid lands in the high 32 bits and the time mostly
		// fills the low bits.
		long seed = DateUtil.currentTime() ^ ((long) SysJMX.getProcessPID()) << 32;
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();
		DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		AgentProperty.send();
		final int sleepMs = 5000;
		long lastSysTime = System.currentTimeMillis();

		Random rand = new Random();

		for (;;) {
			sendAgentProperty(host_ip);
			sleepx(sleepMs / 1000);
			// Rounds the time down to a 5000 ms slot, e.g. 12,345 becomes 10,000.
			long time = DateUtil.currentTime() / sleepMs * sleepMs;
			CounterPack1 pw = new CounterPack1();
			pw.time = time;
			// Elapsed milliseconds become seconds with +499 rounding, e.g. 5,600 ms gives 6 and
			// 5,400 ms gives 5.
			pw.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			lastSysTime = DateUtil.systime();
			// Three slices of 0 to 9 each, so active_tx_count ranges from 0 to 27.
			pw.active_tx_slice = new short[] { (short) rand.nextInt(10), (short) rand.nextInt(10),
					(short) rand.nextInt(10), };
			pw.active_tx_count = sum(pw.active_tx_slice);
			pw.tps = rand.nextInt(10) + 10;
			pw.resp_time = rand.nextInt(100) + 100;
			pw.cpu = rand.nextInt(50) + 10;
			pw.cputime = rand.nextInt(1000) + 10;

			pw.heap_max = pw.heap_tot = HeapSimula.getTot(conf.OKIND_NAME, conf.OKIND);
			pw.heap_use = HeapSimula.getUse(Configure.OID, conf.OKIND_NAME, conf.OKIND, pw.time);
			pw.host_ip = IPUtil.toInt(host_ip);
			pw.arrival_rate = pw.tps;
			// With tps 13, satisfied and tolerated are each 32 (32.5 truncated) and service_count
			// is 65.
			pw.apdex_satisfied = (int) (pw.tps * 5.0f / 2);
			pw.apdex_tolerated = (int) (pw.tps * 5.0f / 2);
			pw.service_count = (int) (pw.tps * 5.0f);
			pw.apdex_total = pw.service_count;

			pw.cpu_cores = Runtime.getRuntime().availableProcessors();
			System.out.println(DateUtil.timestamp() + " " + oname);
			// A failed send is printed and the loop carries on to the next slot.
			try {
				TcpRequestMgr.getInstance().logSelf(pw);
				DataPackSender.send(pw);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private static int sum(short[] a) {
		// Reads exactly three elements, matching the three-slice array built in main.
		return a[0] + a[1] + a[2];
	}

	/**
	 * Sleeps one second first, so a call made right on a boundary waits for the next one, then
	 * polls every 5 ms until the epoch second divides by sec. After sending at second 100 it
	 * returns at 105. sec must not be zero.
	 */
	private static void sleepx(int sec) {
		ThreadUtil.sleep(1000);
		for (;;) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / sec * sec)) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Time of the last attempt; starting at 0 makes the first call go through.
	 */
	static long last_sent = 0;

	static void sendAgentProperty(String host_ip) {
		long now = System.currentTimeMillis();
		if (now - last_sent < 30000) {
			return;
		}
		// Updated before the enabled check, so a disabled config still resets the 30-second
		// window.
		last_sent = now;
		Configure conf = Configure.getInstance();
		if (conf.agent_property_enabled == false) {
			return;
		}

		SecurityMaster secu = SecurityMaster.getInstance();
		AgentPropertyPack pack = new AgentPropertyPack();

		Properties prop = System.getProperties();
		for (String key : prop.stringPropertyNames()) {
			// A property tag@zone is sent as zone.
			if (key.startsWith("tag@")) {
				String value = prop.getProperty(key);
				String name = key.substring("tag@".length());
				pack.put(name, value);
			}
		}
		pack.put("oname", secu.ONAME);
		if (conf.OKIND != 0) {
			pack.put("okind", String.valueOf(conf.OKIND));
			pack.put("okind_name", String.valueOf(conf.OKIND_NAME));
		}
		if (conf.ONODE != 0) {
			pack.put("onode", String.valueOf(conf.ONODE));
			pack.put("onode_name", String.valueOf(conf.ONODE_NAME));
		}
		if (StringUtil.isNotEmpty(KubeUtil.container_id)) {
			pack.put("container", KubeUtil.container_id);
		}
		// Sent as the fixed string 4, while the counter pack reads availableProcessors.
		pack.put("cpu_cores", "4");
		pack.put("host_ip", host_ip);

		DataPackSender.sendToRouter(pack);
	}
}
