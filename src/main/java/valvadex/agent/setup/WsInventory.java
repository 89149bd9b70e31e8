/*
 * Simulates a server agent that reports a made-up infrastructure inventory. main reads identity
 * and hardware values from system properties, prepares Configure and SecurityMaster, seeds KeyGen
 * and waits for the TCP session to connect. It then loops forever: about every 60 seconds
 * sendInventory builds an AgentPropertyPack from those values plus fixed mock fields and passes it
 * to DataPackSender, and every 5 seconds a heartbeat line is printed. The loop ends only when the
 * process stops.
 */
package valvadex.agent.setup;

import java.net.InetAddress;
import java.util.Random;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class WsInventory {
	/**
	 * The loop sleeps HEARTBEAT_INTERVAL_SEC between checks, so an inventory becomes due on the
	 * first 5-second step at or past the 60-second mark, about every twelfth pass.
	 */
	private static final int HEARTBEAT_INTERVAL_SEC = 5;
	private static final int INVENTORY_INTERVAL_SEC = 60;

	public static void main(String[] args) {
		// The casts to short wrap larger values, e.g. a prodid of 40000 becomes -25536.
		short prodid = (short) CastUtil.cint(System.getProperty("prodid", "201"));
		short sysid = (short) CastUtil.cint(System.getProperty("sysid", "1"));
		String oname = System.getProperty("oname");
		if (oname == null || oname.isEmpty()) {
			oname = "infra-mock-" + sysid;
		}
		String hostIp = System.getProperty("ip");
		if (hostIp == null || hostIp.isEmpty()) {
			hostIp = getLocalIp();
		}
		String csp = System.getProperty("csp", "mock");
		String osType = System.getProperty("osType", "Linux/Mock");
		int cores = CastUtil.cint(System.getProperty("cores", "4"));
		long memory = CastUtil.clong(System.getProperty("memory", "8192"));

		// Sets valvadex.disabled and, when unset, defaults valvadex.home to the jar location. This is
		// done before Configure.getInstance() so that configuration sees both values.
		System.setProperty("valvadex.disabled", "true");
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(WsInventory.class);
			System.setProperty("valvadex.home", home);
		}

		Configure conf = Configure.getInstance();
		conf.waitForInit();
		// TCP_SESSION_ALLOWED is set only after waitForInit returns and before any TCP class below
		// is used.
		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster sm = SecurityMaster.getInstance();
		// PROD_ID and SYS_ID are assigned before init(), ONAME after it; valvadex.name is set to
		// the same name.
		sm.PROD_ID = prodid;
		sm.SYS_ID = sysid;
		sm.init();
		sm.ONAME = oname;
		System.setProperty("valvadex.name", oname);

		Logo.print();
		System.out.println("=================================================");
		System.out.println("WsInventory - Infrastructure Inventory Simulator");
		System.out.println("=================================================");
		System.out.println("Product ID : " + prodid + " (Server)");
		System.out.println("System ID  : " + sysid);
		System.out.println("Agent Name : " + oname);
		System.out.println("Host IP    : " + hostIp);
		System.out.println("CSP        : " + csp);
		System.out.println("OS Type    : " + osType);
		System.out.println("CPU Cores  : " + cores);
		System.out.println("Memory MB  : " + memory);
		System.out.println("=================================================");

		// Java 프로세스 실제 PID를 seed에 XOR
		long seed = DateUtil.currentTime() ^ ((long) SysJMX.getProcessPID() << 32);
		// Shifting the PID left by 32 bits places it mostly above the changing low bits of the
		// millisecond clock, e.g. PID 1234 is XORed in as 1234 << 32, so two simulators started in
		// the same millisecond get different seeds.
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();

		TcpSession.getInstance().waitForConnection();
		System.out.println("[" + DateUtil.timestamp() + "] Connected to server. Starting inventory simulation...");

		// lastInventoryTime starts at 0, so the first pass sends at once, before the first sleep.
		long lastInventoryTime = 0;
		Random rand = new Random();

		while (true) {
			long now = System.currentTimeMillis();
			if (now - lastInventoryTime >= INVENTORY_INTERVAL_SEC * 1000L) {
				sendInventory(hostIp, oname, csp, osType, cores, memory, sysid, rand);
				lastInventoryTime = now;
			}
			ThreadUtil.sleep(HEARTBEAT_INTERVAL_SEC * 1000L);
			System.out.println("[" + DateUtil.timestamp() + "] Heartbeat: " + oname);
		}
	}

	private static void sendInventory(String hostIp, String oname, String csp, String osType,
			int cores, long memory, short sysid, Random rand) {
		// PCODE and OID are read from SecurityMaster on each send, so a report carries their
		// values at that moment.
		SecurityMaster secu = SecurityMaster.getInstance();

		AgentPropertyPack pack = new AgentPropertyPack();
		pack.pcode = secu.PCODE;
		pack.oid = secu.OID;
		pack.time = DateUtil.currentTime();

		pack.put("oname", oname);
		pack.put("prod_name", "server");
		pack.put("prod_level", "standard");
		pack.put("sysid", String.valueOf(sysid));
		pack.put("hostname", oname);
		pack.put("ipAddress", hostIp);
		pack.put("IP_all", hostIp);

		pack.put("OSType", osType);
		pack.put("OSVersion", "Mock OS 1.0.0 x86_64");
		pack.put("serverType", "Virtual");
		pack.put("timezone", "Asia/Seoul (KST, +0900)");
		// bootTime and created_at are taken at send time, so they change with every report.
		pack.put("bootTime", DateUtil.timestamp());

		pack.put("cpuType", "x86_64( Mock CPU @ 2.4GHz )");
		pack.put("lCores", String.valueOf(cores));
		// Physical cores are half the logical count, with at least 1: 4 gives 2, and 1 gives 1
		// because 1 / 2 is 0.
		pack.put("nCores", String.valueOf(cores / 2 > 0 ? cores / 2 : 1));
		pack.put("x86Socket", "1");
		pack.put("numaNode", "1");
		pack.put("frequency", "2400");

		pack.put("memTotal", String.valueOf(memory));

		pack.put("model", "Mock Server (mock.large)");
		// The serial joins OID and sysid, e.g. OID 77 and sysid 1 give mock-77-1.
		pack.put("hwSerial", "mock-" + secu.OID + "-" + sysid);
		pack.put("firmware", "Mock BIOS 1.0");
		pack.put("gpuCount", "0");

		pack.put("csp", csp);
		pack.put("cloudRegion", "ap-northeast-2");
		// Math.abs leaves an OID of Integer.MIN_VALUE negative.
		pack.put("cloudInstanceId", "i-mock-" + Math.abs(secu.OID));
		pack.put("cloudInstanceName", oname + ".mock.internal");
		pack.put("cloudInstanceType", "mock.large");
		pack.put("cloudInstanceLifeCycle", "on-demand");
		pack.put("cloudImage", "ami-mock-" + sysid);
		pack.put("cloudSecurityGroup", "mock-sg-default");
		pack.put("autoscaleGroup", "");

		pack.put("valvadex_infradVersion", "mock-1.0.0");
		pack.put("created_at", String.valueOf(System.currentTimeMillis()));

		pack.put("running", "");
		pack.put("running_count", "0");
		pack.put("running_hash", "0");
		pack.put("listening", "");
		pack.put("listening_count", "0");
		pack.put("listening_hash", "0");

		// A failed send is printed and swallowed, so the loop goes on and tries again when the
		// next inventory is due.
		try {
			DataPackSender.sendToRouter(pack);
			System.out.println("[" + DateUtil.timestamp() + "] Inventory sent: " + oname);
		} catch (Exception e) {
			System.err.println("[" + DateUtil.timestamp() + "] Error sending inventory: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static String getLocalIp() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
