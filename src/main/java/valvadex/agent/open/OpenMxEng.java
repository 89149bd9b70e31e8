/*
 * Collects application and process metrics in static counters, which are fed from outside through
 * update and countTxByStatus, and publishes them from one daemon thread. Each cycle of run calls
 * process. process sends the help descriptions at most every five minutes and stamps all samples
 * with one second-aligned time. It then turns the counters and the CPU and memory readings into
 * labeled OpenMx records and sends them as a single OpenMxPack. The counters are cumulative
 * totals; process_memory_bytes is the exception, since it is read once per cycle and then set to
 * -1.
 */
package valvadex.agent.open;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ReflectUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.open.OpenMx;
import valvadex.lang.pack.open.OpenMxHelp;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class OpenMxEng extends Thread {
	private static OpenMxEng instance;

	/**
	 * Synchronized so that concurrent first callers create and start only one daemon thread; later
	 * calls return that running instance.
	 */
	public synchronized static OpenMxEng getInstasnce() {
		if (instance == null) {
			instance = new OpenMxEng();
			instance.setDaemon(true);
			instance.setName("ValvaDex-OpenMxEng");
			instance.start();
		}
		return instance;
	}

	/**
	 * Metadata records, each with help text and a counter or gauge type, built once in the static
	 * block and resent whole by sendhelp.
	 */
	public static final List<OpenMxHelp> helpitems = new ArrayList<OpenMxHelp>(10);
	public static long app_tx_time_sum;
	public static long app_tx_count_total;
	public static long app_tx_error_total;
	public static long app_tx_active_count;
	public static long process_cputime_total;
	/**
	 * Filled from outside when a reading is available; process treats a value above zero as fresh
	 * and resets it to -1 after each cycle.
	 */
	public static long process_memory_bytes;

	/**
	 * Fixed slots for common HTTP statuses; any other non-zero status goes into
	 * app_tx_status_count_other, keyed by its code.
	 */
	private static long app_tx_status_count_200;
	private static long app_tx_status_count_201;
	private static long app_tx_status_count_202;
	private static long app_tx_status_count_204;
	private static long app_tx_status_count_301;
	private static long app_tx_status_count_302;
	private static long app_tx_status_count_304;
	private static long app_tx_status_count_400;
	private static long app_tx_status_count_401;
	private static long app_tx_status_count_403;
	private static long app_tx_status_count_404;
	private static long app_tx_status_count_500;
	private static long app_tx_status_count_502;
	private static long app_tx_status_count_503;
	private static long app_tx_status_count_504;
	public static IntLongLinkedMap app_tx_status_count_other;


	static {

		OpenMxHelp h = null;

		h = new OpenMxHelp("app_tx_count_total");
		h.put("help", "Total number of application tx requests.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_error_total");
		h.put("help", "Total number of application tx error.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_time_sum");
		h.put("help", "Application request latency in millis.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("app_tx_active_count");
		h.put("help", "Number of active concurrent requests.");
		h.put("type", "gauge");
		helpitems.add(h);

		h = new OpenMxHelp("process_cputime_total");
		h.put("help", "Total CPU time used by the process in millis.");
		h.put("type", "counter");
		helpitems.add(h);

		h = new OpenMxHelp("process_memory_bytes");
		h.put("help", "Physical memory usage of the process in bytes(by oshi).");
		h.put("type", "gauge");
		helpitems.add(h);


		h = new OpenMxHelp("app_tx_status_count");
		h.put("help", "Number of Transaction per Status Code");
		h.put("type", "counter");
		helpitems.add(h);

		app_tx_status_count_200 = 0;
		app_tx_status_count_201 = 0;
		app_tx_status_count_202 = 0;
		app_tx_status_count_204 = 0;
		app_tx_status_count_301 = 0;
		app_tx_status_count_302 = 0;
		app_tx_status_count_304 = 0;
		app_tx_status_count_400 = 0;
		app_tx_status_count_401 = 0;
		app_tx_status_count_403 = 0;
		app_tx_status_count_404 = 0;
		app_tx_status_count_500 = 0;
		app_tx_status_count_502 = 0;
		app_tx_status_count_503 = 0;
		app_tx_status_count_504 = 0;
		app_tx_status_count_other = new IntLongLinkedMap();

		// Resolved here so that setCommon can read the ONAME label without looking it up for each
		// record.
		secuMaster = SecurityMaster.getInstance();
	}

	/**
	 * Adds one counter pack's sums onto the running totals, so two packs with service_count 3 and
	 * 5 raise app_tx_count_total by 8.
	 */
	public static void update(CounterPack1 cp) {
		app_tx_time_sum += cp.service_time_sum;
		app_tx_count_total += cp.service_count;
		app_tx_error_total += cp.service_error;
	}



	public static void countTxByStatus(TxRecord tx) {

		// Status 0 is skipped. A code with no fixed slot, such as 418, adds 1 under key 418 in the
		// other map.
		switch (tx.status) {
			case 0:
				break;
			case 200:
				app_tx_status_count_200++;
				break;
			case 201:
				app_tx_status_count_201++;
				break;
			case 202:
				app_tx_status_count_202++;
				break;
			case 204:
				app_tx_status_count_204++;
				break;
			case 301:
				app_tx_status_count_301++;
				break;
			case 302:
				app_tx_status_count_302++;
				break;
			case 304:
				app_tx_status_count_304++;
				break;
			case 400:
				app_tx_status_count_400++;
				break;
			case 401:
				app_tx_status_count_401++;
				break;
			case 403:
				app_tx_status_count_403++;
				break;
			case 404:
				app_tx_status_count_404++;
				break;
			case 500:
				app_tx_status_count_500++;
				break;
			case 502:
				app_tx_status_count_502++;
				break;
			case 503:
				app_tx_status_count_503++;
				break;
			case 504:
				app_tx_status_count_504++;
				break;
			default:
				app_tx_status_count_other.add(tx.status, 1L);
				break;
		}
	}

	/**
	 * Loops for the life of the thread. While disabled, it rechecks the flag every 5000 ms;
	 * otherwise it runs one cycle and then waits openmx_interval.
	 */
	public void run() {
		while (true) {
			if (ConfOpenMx.openmx_enabled == false) {
				ThreadUtil.sleep(5000);
				continue;
			}
			try {
				// Any error from a cycle is swallowed, so one failing read or send does not end
				// the loop.
				process();
			} catch (Throwable e) {
			}
			ThreadUtil.sleep(ConfOpenMx.openmx_interval);
		}
	}

	private void process() {

		sendhelp();

		// Drops the milliseconds so that every record of the cycle shares one second-aligned
		// stamp, e.g. 12,345 becomes 12,000.
		long time = DateUtil.now() / 1000 * 1000;
		List<OpenMx> items = new ArrayList<OpenMx>();
		add(items, time, "app_tx_time_sum", app_tx_time_sum);
		add(items, time, "app_tx_count_total", app_tx_count_total);
		add(items, time, "app_tx_error_total", app_tx_error_total);
		add(items, time, "app_tx_active_count", app_tx_active_count);
		// Divides the nanosecond CPU reading down to millis, e.g. 4,000,000 ns is sent as 4.
		add(items, time, "process_cputime_total", (SysJMX.getProcessCPUnano() / 1000000));


		// Status series are sent only when enabled, and addForStatus leaves out zero counts, so a
		// status never seen adds no record.
		if (ConfOpenMx.openmx_tx_status_enabled) {
			addForStatus(items, time, "app_tx_status_count", 200, app_tx_status_count_200);
			addForStatus(items, time, "app_tx_status_count", 201, app_tx_status_count_201);
			addForStatus(items, time, "app_tx_status_count", 202, app_tx_status_count_202);
			addForStatus(items, time, "app_tx_status_count", 204, app_tx_status_count_204);
			addForStatus(items, time, "app_tx_status_count", 301, app_tx_status_count_301);
			addForStatus(items, time, "app_tx_status_count", 302, app_tx_status_count_302);
			addForStatus(items, time, "app_tx_status_count", 304, app_tx_status_count_304);
			addForStatus(items, time, "app_tx_status_count", 400, app_tx_status_count_400);
			addForStatus(items, time, "app_tx_status_count", 401, app_tx_status_count_401);
			addForStatus(items, time, "app_tx_status_count", 403, app_tx_status_count_403);
			addForStatus(items, time, "app_tx_status_count", 404, app_tx_status_count_404);
			addForStatus(items, time, "app_tx_status_count", 500, app_tx_status_count_500);
			addForStatus(items, time, "app_tx_status_count", 502, app_tx_status_count_502);
			addForStatus(items, time, "app_tx_status_count", 503, app_tx_status_count_503);
			addForStatus(items, time, "app_tx_status_count", 504, app_tx_status_count_504);
			
			// Codes without a fixed slot, listed in the other map's entry order.
			Enumeration<IntLongLinkedMap.IntLongLinkedEntry> en = app_tx_status_count_other.entries();
			while(en.hasMoreElements()) {
				IntLongLinkedMap.IntLongLinkedEntry ent = en.nextElement();
				addForStatus(items, time, "app_tx_status_count", ent.getKey(), ent.getValue());
			}				
		}

		// Prefers a value pushed into process_memory_bytes. Otherwise, on Java over 10 and not
		// IBM, it reads getProcessMemorySize from the OS bean by reflection; on other JVMs it
		// sends -1.
		if (process_memory_bytes > 0) {
			add(items, time, "process_memory_bytes", process_memory_bytes);
		} else if (SystemUtil.IS_JAVA_OVER10() && !SystemUtil.IS_JAVA_IBM) {

			if (SystemUtil.IS_JAVA_OVER10() && !SystemUtil.IS_JAVA_IBM) {
				// The OS bean is fetched once and kept in opBean for later cycles.
				if (opBean == null) {
					opBean = ManagementFactory.getOperatingSystemMXBean();
				}
				long mem = ReflectUtil.getLong(opBean, "getProcessMemorySize");
				add(items, time, "process_memory_bytes", mem);
			}
		} else {
			add(items, time, "process_memory_bytes", -1);
		}
		// Reset so that a pushed value is used for one cycle only; the next cycle needs a new
		// value above zero or falls back to the bean.
		process_memory_bytes = -1;

		if (ConfOpenMx.debug_openmx_enabled) {
			for (int i = 0; i < items.size(); i++)
				Logger.yellow(items.get(i).toString());
		}

		OpenMxPack p = new OpenMxPack();
		p.time = time;
		p.setRecords(items);

		DataPackSender.send(p);
	}

	private void addForStatus(List<OpenMx> items, long time, String name, int status, double value) {
		// Zero counts are left out; a count of 7 for status 404 becomes one record carrying the
		// status label 404 plus the common labels.
		if (value == 0) return;
		OpenMx mx = new OpenMx(name, time, value);
		setCommon(mx);
		mx.addLabel("status", String.valueOf(status));
		items.add(mx);
	}

	private void add(List<OpenMx> items, long time, String name, double value) {
		OpenMx mx = new OpenMx(name, time, value);
		setCommon(mx);
		items.add(mx);
	}

	/**
	 * Every record gets the oname and hostname labels.
	 */
	private void setCommon(OpenMx mx) {
		mx.addLabel("oname", secuMaster.ONAME);
		mx.addLabel("hostname", SysJMX.getHostName());
	}

	public OperatingSystemMXBean opBean;
	static SecurityMaster secuMaster;
	/**
	 * Millisecond reading of the last help send; 0 until the first send.
	 */
	long last_help = 0;

	private void sendhelp() {
		// Resends at most once per 300000 ms: after a send at reading 1,000,000, a call at
		// 1,200,000 returns early and a call at 1,300,000 sends again.
		long now = DateUtil.nanoToMillis();
		if (now - last_help < 300000)
			return;
		last_help = now;
		OpenMxHelpPack p = new OpenMxHelpPack();
		p.time = DateUtil.now();
		p.setRecords(helpitems);
		DataPackSender.send(p);
	}
}
