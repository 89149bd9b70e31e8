/*
 * Starts the agent in a fixed order. bootLoad loads configuration, starts the logger, loads
 * weaving and registers the class transformer. A daemon thread then runs booting, which sets up
 * agent naming, waits boot_wait_time, starts security and network sessions, sends agent
 * properties, starts counters and sends a boot pack of system and JVM properties. Static flags
 * link the steps: loadAsync decides whether bootLoad runs on the caller or on the boot thread,
 * pre_main_start and can_redefine are reported in the pack, and done is set last so waitDone can
 * block until booting ends. Naming writes the valvadex.name, valvadex.type and valvadex.port
 * system properties that later steps read.
 */
package valvadex.agent.boot;

import java.lang.instrument.ClassDefinition;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.AgentTransformer;
import valvadex.agent.ConfPrint;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.agent.trace.urlnorm.UrlNormPathTreeBuilder;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.CpuProfile;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.ParamText;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Extends Thread so booting runs off the caller's thread; the only instance is created inside
 * boot.
 */
public class AgentBoot extends Thread {
	private static AgentBoot instance;
	/**
	 * Read only while the boot pack is built; when false the pack records
	 * valvadex.boot.redefine=false.
	 */
	public static boolean can_redefine = true;

	/**
	 * Runs once per JVM; later calls find instance set and return. Without valvadex.boot.async the
	 * configuration, logger and transformer are loaded on the caller's thread before the boot
	 * thread starts.
	 */
	public static final synchronized void boot(String option) {

		if (instance == null) {
			instance = new AgentBoot();
			try {
				// The mere presence of the property turns async loading on, so any value, even
				// "false", counts; if reading it throws, loadAsync stays false.
				loadAsync = System.getProperty("valvadex.boot.async") != null;
			} catch (Throwable t) {
			}
			if (loadAsync == false) {
				bootLoad();
			}
			instance.setDaemon(true);
			instance.setName("ValvaDex-AgentBoot");
			instance.start();
		}

	}

	static boolean loadAsync = false;// 비동기 처리중 bootstrap을 비동기
	/**
	 * Set at the start of run; boot_wait_time and was_init_wait_time are both measured from this
	 * moment.
	 */
	long bootStart;

	private AgentBoot() {
	}

	public void run() {
		try {
			bootStart = System.currentTimeMillis();
			booting();
		} catch (Throwable t) {
			Logger.println(t.toString(), t);
		}
	}

	/**
	 * If jboss.modules.system.pkgs is set without valvadex, nothing loads and valvadex.error is
	 * recorded for the boot pack. A shutdown setting returns before the logger and transformer
	 * start. Any failure is printed to standard error and the method returns normally, so the boot
	 * thread still starts.
	 */
	public static void bootLoad() {
		// 예외: jboss modules system 이라면 valvadex.jar 가 가장 앞쪽으로 로딩되도록 설정 해야 한다.
		if (checkJbossModules() == false)
			return;

		if (System.getProperty("valvadex.home") == null) {
			// valvadex.home defaults to the location of the jar that holds this class.
			String home = JarUtil.getJarLocation(AgentBoot.class);
			System.setProperty("valvadex.home",home);
		}

		// 필수 기동
		try {
			Configure conf = Configure.getInstance();
			conf.reload();

			if (conf.shutdown)
				return;

			Logger.start();
			WeaveMain.load();

			if (JavaAgent.instrumentation != null)
				JavaAgent.instrumentation.addTransformer(AgentTransformer.getInstance());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void booting() {

		// In async mode configuration, logger and transformer are loaded here, before every later
		// step reads Configure.
		if (loadAsync)
			bootLoad();

		Configure conf = Configure.getInstance();

		System.setProperty("valvadex.enabled", "true");

		// agent name, pattern의 자동 구성
		autoAgentNameOrPattern();

		// 서버 기동 후 설정 작업
		if (conf.boot_wait_time > 0) {
			try {
				// Polls every 500 ms until boot_wait_time ms have passed since bootStart; for
				// example, with 3000 and naming that took 1200 ms, about 1800 ms more are waited.
				while (System.currentTimeMillis() - bootStart < conf.boot_wait_time) {
					ThreadUtil.sleep(500);
				}
			} catch (Throwable t) {
				Logger.red(t.toString());
			}
		}

		Configure.TCP_SESSION_ALLOWED = true;

		SecurityMaster securityMaster = SecurityMaster.getInstance();
		securityMaster.init();

		// A type of 0 means nothing was detected yet; it is retried further down, before the boot
		// pack is sent.
		int type = ProcessTypeDetector.findType();

		String apType = JavaTypeEnum.getNameByType(type);
		System.setProperty("apType", apType);

		// filesender 허용
		if (Configure.getInstance()._enable_boot_file) {
			redefineFileClasses();
		}

		Logo.print();
		if (System.getProperty("valvadex.batch") == null) {
			printDebug();
		}
		// The key seed mixes the nanosecond clock with the object id by XOR and is set before the
		// request manager and session are created.
		long seed = System.nanoTime() ^ securityMaster.OID;
		KeyGen.setSeed(seed);
		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();

		// set self meta infomation using DataTextAgent
		DataTextAgent.getInstance().add((byte) 13, securityMaster.OID, securityMaster.ONAME);
		// AgentProperty.send applies its own id checks and rate limit, so this call may send
		// nothing.
		AgentProperty.send(); // sysid 확인, property memory cpu

		Logger.println("AgentBoot", "Counter collector start");
		CountCollector.getInstance();
		TimingSender.startInstance();
		if (ConfDebug.debug_cpu_enabled)
			CpuProfile.getInstance();

		// System Properties를 모아서 pack에 넣자.
		Properties sysProp = System.getProperties();
		ParamPack param = new ParamPack();
		copy(sysProp, param, "java.version"); // java의 버전을 알아낸다.
		copy(sysProp, param, "java.vendor"); // java의 벤더를 알아낸다.
		copy(sysProp, param, "java.home"); // java home dir를 알아낸다.
		copy(sysProp, param, "os.name"); // OS을 알아낸다.
		copy(sysProp, param, "os.arch"); // arch를 알아낸다.
		copy(sysProp, param, "file.encoding"); // os의 file encoding을 알아낸다.
		copy(sysProp, param, "user.country");
		copy(sysProp, param, "user.timezone");
		copy(sysProp, param, "user.language");
		copy(sysProp, param, "user.home"); // user home dir를 알아낸다.
		copy(sysProp, param, "user.dir"); // user의 working dir를 알아낸다.
		copy(sysProp, param, "catalina.base"); // Tomcat home dir를 알아낸다.
		copy(sysProp, param, "jboss.server.base.dir"); // JBoss home dir를 알아낸다.
		copy(sysProp, param, "valvadex.jboss.version"); // JBOSS version
		copy(sysProp, param, "valvadex.undertow.version");
		copy(sysProp, param, "valvadex.jvm.cmd");
		copy(sysProp, param, "valvadex.error");

		copy(sysProp, param, "jboss.modules.system.pkgs");

		// jvm startup property
		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
		List<String> cmdArgs = rmx.getInputArguments();
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			// For -Xm and -Xs options the first four characters become the key and the rest the
			// value: -Xmx2g gives -Xmx → 2g, and -Xss512k gives -Xss → 512k. Other options are
			// only printed, and only when that print switch is on.
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			} else {
				if (ConfPrint.print_agent_boot_jvm_args_enabled) {
					System.out.println(x);
				}

			}
		}

		if (pre_main_start)
			param.put("valvadex.boot.start", "premain");
		else
			param.put("valvadex.boot.start", "agentmain");
		if (!can_redefine) {
			param.put("valvadex.boot.redefine", "false");
		}

		param.put("java.name", rmx.getName()); // java의 name을 알아낸다.
		param.put("java.start", DateUtil.timestamp(rmx.getStartTime()));
		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.home");
		copy(sysProp, param, "valvadex.ip");
		copy(sysProp, param, "valvadex.port");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.name");
		param.put("valvadex.version", Version.getFullVersion());
		copy(sysProp, param, "valvadex.type");
		// Also exported as a system property, so readers of system properties see the same version
		// the pack carries.
		System.setProperty("valvadex.version", Version.getFullVersion());

		KubeUtil.loadContainerId();
		if(KubeUtil.container_id != null) {
			System.setProperty("valvadex.container", KubeUtil.container_id);
			param.put("valvadex.container", KubeUtil.container_id);
		}
		// 클라우드 Platform AWS/Azure 관련정보 추가
		CloudPlatformHelper.update(param);

		// apType goes into the pack only through this retry, which runs when the earlier detection
		// returned 0.
		if (type == 0) {
			type = ProcessTypeDetector.findType();
			apType = JavaTypeEnum.getNameByType(type);
			System.setProperty("apType", apType);
			param.put("apType", apType);
		}

		// send pack
		DataPackSender.sendBoot(param);

		AgentInfo.info = param;
		Logger.println(param.toFormatString());

		// 선택기능
		hookHttpURLConnection();

		// 선택기능 - url normalize
		if (Configure.getInstance().trace_normalize_enabled) {
			// now − uptime is the JVM start time, so the tree build starts at the later of
			// boot_scan_wait_time after JVM start and ten seconds from now; for example, uptime 5
			// s and a scan wait of 60 s give 55 s from now.
			long time1 = System.currentTimeMillis() - rmx.getUptime() + conf.boot_scan_wait_time;
			long time2 = System.currentTimeMillis() + 10000;
			UrlNormPathTreeBuilder.start(Math.max(time1, time2));
		}

		// 선택기능 - httpc url normalize
		if (Configure.getInstance().trace_httpc_normalize_enabled) {
			HttpcURLNormBuilder.start();
		}

		threadHook();

		if (Configure.getInstance().shutdown_hook_enabled) {
			addShutdownHook();
		}

		// Set as the last step, so waitDone returns only after the hooks are installed; if an
		// earlier step throws, done is never set.
		done = true;
	}

	/**
	 * volatile so the polling in waitDone sees the write made by the boot thread.
	 */
	public static volatile boolean done = false;
	public static boolean pre_main_start;

	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				DataPackSender.sendShutdownSignal();
				ThreadUtil.sleep(100); // 쓰레드가 패킷 전송할 동안 잠시 기다렸다 종료한다.
				Logger.println("Execute shutdown hook");
			}
		});
	}

	/**
	 * Lists each subsystem switch that is off, plus micro mode when it is on; switches left
	 * enabled print nothing.
	 */
	private void printDebug() {
		Configure conf = Configure.getInstance();
		if (conf.VALVADEX_MICRO_ENABLED)
			System.out.println(AnsiPrint.green("valvadex.micro.enabled = true"));
		if (ConfHook._enable_asm_http == false)
			System.out.println(AnsiPrint.green("_enable_asm_http = false"));
		if (ConfHook._enable_asm_nonhttp == false)
			System.out.println(AnsiPrint.green("_enable_asm_nonhttp = false"));
		if (ConfHook._enable_asm_jdbc == false)
			System.out.println(AnsiPrint.green("_enable_asm_jdbc = false"));
		if (ConfHook._enable_asm_method == false)
			System.out.println(AnsiPrint.green("_enable_asm_method = false"));
		if (ConfHook._enable_asm_etc == false)
			System.out.println(AnsiPrint.green("_enable_asm_etc = false"));
		if (ConfHook._enable_asm_async == false)
			System.out.println(AnsiPrint.green("_enable_asm_async = false"));
		if (ConfHook._enable_emb_httpc == false)
			System.out.println(AnsiPrint.green("_enable_emb_httpc = false"));
		if (ConfHook._enable_emb_tools == false)
			System.out.println(AnsiPrint.green("_enable_emb_tools = false"));
		if (conf._enable_boot_file == false)
			System.out.println(AnsiPrint.green("_enable_boot_file = false"));
	}

	/**
	 * An explicit valvadex.oname stops all detection; with auto_oname_enabled it is blanked instead
	 * so the name is generated elsewhere.
	 */
	private void autoAgentNameOrPattern() {
		Configure conf = Configure.getInstance();

		String oname = System.getProperty("valvadex.oname");
		if (StringUtil.isNotEmpty(oname)) {
			if (conf.auto_oname_enabled)// oname 자동 생성, ds-oname 설정 지원
			{
				System.setProperty("valvadex.oname", "");
			}
			return;
		}

		if (conf.auto_oname_enabled)
			return;

		int type = 0;
		if (StringUtil.isNotEmpty(conf.object_name)) {
			// A configured object_name overrides any valvadex.name supplied on the command line.
			System.setProperty("valvadex.name", conf.object_name);
		}
		// Micro mode keeps a supplied name or fills in a pattern, and skips type detection and
		// port search.
		if (conf.VALVADEX_MICRO_ENABLED) {
			if (System.getProperty("valvadex.name") == null) {
				System.setProperty("valvadex.name", "{okind}-{ip2}-{ip3}");
			}
			return;
		}
		String reserved = System.getProperty("valvadex.name");
		// A name without "{" has no placeholders to fill, so detection stops; "order-api" returns
		// here, while "{type}-{pid}" continues.
		if (reserved != null && reserved.indexOf("{") < 0)
			return;

		if (conf._enable_boot_scan) {
			// conf.was_init_wait_time 까지 2초 간격으로 타입 확인
			do {
				// Retries every 2 s until a non-zero type appears or was_init_wait_time ms have
				// passed since bootStart; at least one detection and one sleep always run.
				type = ProcessTypeDetector.findType();
				ThreadUtil.sleep(2000);
			} while (type == 0 && System.currentTimeMillis() - bootStart < conf.was_init_wait_time);
		}

		// type check
		System.setProperty("valvadex.type", JavaTypeEnum.values.get(type));

		// The listed types skip the service port search entirely.
		switch (type) {
		case 9:
		case 10:
		case 11:
		case 12:
		case 5: // OSGi
		case 7: // Jeus
			break;
		default:
			// 서비스 포트 검색
			if (conf._enable_boot_scan == true) {
				if (isRequiredSearchingServicePort()) {
					searchPort(type);
				}
			}
			break;
		}

		// Without boot scan the name is set to the pid pattern, even when a pattern with
		// placeholders was supplied.
		if (conf._enable_boot_scan == false) {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
		} else if (System.getProperty("valvadex.name") == null) {
			switch (type) {
			case 7:
				jeusNamePattern();
				break;
			default:
				// A port found by searchPort or supplied beforehand selects the port pattern; "0"
				// or an unset port selects the pid pattern.
				if (CastUtil.cint(System.getProperty("valvadex.port", "0")) > 0)
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}");
				else
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
				break;
			}
		}
		
	}

	/**
	 * Queues the current bytecode of FileInputStream and FileOutputStream to AsyncRunner and stops
	 * once both are queued; a class whose bytecode cannot be read is not counted.
	 */
	private void redefineFileClasses() {
		if (JavaAgent.instrumentation == null)
			return;
		Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		int found = 0;
		for (Class c : loadedClasses) {
			if (c.getName().equals("java.io.FileInputStream") || c.getName().equals("java.io.FileOutputStream")) {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					AsyncRunner.getInstance().add(null, c.getName().replace('.', '/'), body);
					found++;
					if (found == 2)
						break;
				}
			}
		}

	}

	/**
	 * A search is needed only when valvadex.port is 0 or unset and the name is unset or has a port
	 * key; "{type}-{port}" gives true, "{type}-{pid}" gives false.
	 */
	public boolean isRequiredSearchingServicePort() {
		boolean ok = CastUtil.cint(System.getProperty("valvadex.port", "0")) == 0;
		if (!ok)
			return false;
		String name = System.getProperty("valvadex.name");
		if (name == null)
			return true;

		ParamText p = new ParamText(name, "{", "}");
		List<String> keyList = p.getKeyList();
		for (int i = 0; i < keyList.size(); i++) {
			if ("port".equals(keyList.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With the JEUS bootstrapper in sun.java.command, the value ShellArg returns for -server
	 * becomes the name suffix, or the pid is used when it is absent; other command lines use
	 * {cmd1}.
	 */
	public void jeusNamePattern() {
		String cmd = System.getProperty("sun.java.command", "");
		if (cmd.indexOf("jeus.server.ServerBootstrapper") >= 0) {
			ShellArg arg = new ShellArg(StringUtil.tokenizer(cmd, " "));
			String server = arg.get("-server");
			if (server != null)
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-" + server);
			else
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
		} else {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{cmd1}");
		}
	}

	public void searchPort(int type) {
		int port = 0;
		// Makes up to three searches with a 10 s sleep after each miss, so three misses cost about
		// 30 s.
		for (int i = 0; i < 3 && port == 0; i++) {
			port = ServicePortFinder.search(type);
			if (port == 0)
				ThreadUtil.sleep(10000);
		}
		// A port of 0 is also stored, so valvadex.port ends as "0" when nothing was found.
		if (port >= 0) {
			System.setProperty("valvadex.port", Integer.toString(port));
		}
	}

	/**
	 * Returns false only when the JBoss module package list is set and lacks valvadex; an unset
	 * property passes.
	 */
	private static boolean checkJbossModules() {
		String s = System.getProperty("jboss.modules.system.pkgs");
		if (s != null && s.indexOf("valvadex") < 0) {
			System.setProperty("valvadex.error", "please check -Djboss.modules.system.pkgs in JBOSS");
			Logger.println("A159", 10, "can't find 'valvadex' in -Djboss.modules.system.pkgs");
			return false;
		}
		return true;
	}

	/**
	 * Keys missing from the properties are left out of the pack instead of being stored empty.
	 */
	private static void copy(Properties sysp, ParamPack map, String key) {
		if (sysp.containsKey(key)) {
			map.put(key, sysp.getProperty(key));
		}
	}

	/**
	 * When its switch is on, each class is loaded now by name; a missing class is logged and
	 * ignored.
	 */
	private static void hookHttpURLConnection() {
		if (ConfHook.hook_HttpURLConnection_startup_enabled) {
			try {
				Class.forName("sun.net.www.protocol.http.HttpURLConnection");
			} catch (ClassNotFoundException e) {
				Logger.println("Redefine HttpURLConnection on startup", e);
			}
		}

		if (ConfHook.hook_HttpURLConnection_weblogic_startup_enabled) {
			try {
				Class.forName("weblogic.net.http.HttpURLConnection");
			} catch (ClassNotFoundException e) {
				Logger.println("Redefine weblogic HttpURLConnection on startup", e);
			}
		}
	}

	/**
	 * Redefining Thread with its current bytecode makes the registered transformers process it
	 * again; any failure, including a null instrumentation, is silently ignored.
	 */
	private static void threadHook() {
		if (ConfHook.hook_thread_start_enabled) {
			try {
				Logger.println("Thread Trace Enabled");
				Class c = Thread.class;
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, body));
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Polls every 100 ms with no timeout.
	 */
	public static void waitDone() {
		while (done == false) {
			ThreadUtil.sleep(100);
		}
	}
}
