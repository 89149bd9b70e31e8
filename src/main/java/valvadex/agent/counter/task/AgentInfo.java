/*
 * Runs once per counter cycle to do the agent's periodic housekeeping and fill parts of the
 * CounterPack1. It reports OutOfMemoryErrors, resends boot and name data on their own timers,
 * replays agent texts after a connection, and checks for a shutdown marker file. OOM details pass
 * through static fields: the default uncaught-exception handler writes them on whatever thread
 * failed, and the next process() call reports and clears them. attachOOMAlert() runs every cycle
 * and installs or removes that handler to match the current configuration.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.boot.AgentProperty;
import valvadex.agent.boot.CloudPlatformHelper;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.tags.AgentMetaTags;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.urlnorm.RebuildUrlNormScheduler;
import valvadex.diagnosis.DiagnosisAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.logsink.workspace.LogSinkAgentProperty;
import valvadex.util.AnsiPrint;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {

	/**
	 * Starts null; this class only reads it, handing it to CloudPlatformHelper.update and
	 * DataPackSender.sendBoot.
	 */
	public static ParamPack info = null;
	/**
	 * The first boot resend waits five minutes from construction; after that the interval is one
	 * hour.
	 */
	public long nextTime = System.currentTimeMillis() + 5 * 60 * 1000;

	/**
	 * Static, so the DataTextAgent reset below happens once per JVM, not once per instance.
	 */
	private static boolean first_connected = true;

	@Override
	public void process(CounterPack1 p) {
		PiiMask.update();

		// Clearing both fields after the alert means each captured OOM is reported once; a second
		// OOM before this runs overwrites the first.
		if (oom_message != null) {
			Logger.red("Warning OOM: " + oom_thread + " " + oom_message);
			Alert.oom_error(oom_thread, oom_message);
			oom_message = null;
			oom_thread = null;
		}
		AppCtxStatCollector.update();

		ComponentsVersions.search();

		RebuildUrlNormScheduler.checkBuildScanOrReset();

		p.starttime = SysJMX.getStartTime();

		long now = System.currentTimeMillis();

		// Example: built at t=0, so nextTime=300,000; the first cycle after that sends boot data
		// and sets nextTime to now+3,600,000.
		if (now > nextTime) {
			nextTime = now + 1000 * 60 * 60;
			if (ConfAgentTags.kic_enabled && !CloudPlatformHelper.HAS_CHECKED) {
				CloudPlatformHelper.update(info);
			}
			DataPackSender.sendBoot(info);

			ComponentsVersions.send();
		}

		// A last_connected_time of 0 means no connection has been recorded, so nothing is sent;
		// otherwise texts go out once 5,000 ms have passed since that time.
		if (TcpSession.last_connected_time > 0 && now > TcpSession.last_connected_time + 5000) {
			if (first_connected) {
				first_connected = false;
				DataTextAgent.getInstance().reset();
			}

			DataTextAgent.sendMethodAfterBoot();

		}

		sendName(now);

		p.containerKey = KubeUtil.container_key;
		checkAutoScaleIn();

		// Any configured value other than 1 selects version 2.
		if (ConfVersion.trace_httpc_version == 1) {
			HttpcStepX.VERSION = 1;
		} else {
			HttpcStepX.VERSION = 2;
		}

		AgentMetaTags.sendTags();

		// Errors from installing the handler are swallowed so the diagnosis and property sends
		// below still run.
		try {
			attachOOMAlert();
		} catch (Throwable t) {
		}

		if (ConfDiagnosis.diagnosis_enabled) {
			DiagnosisAgent.getInstasnce();
		}
		AgentProperty.send();
		LogSinkAgentProperty.send();
	}

	/**
	 * Starting at 0 makes the first sendName call send immediately.
	 */
	private long last_name_sent = 0;

	private void sendName(long now) {
		// 300,000 ms is five minutes; example: sent at 1,000,000, so calls before 1,300,000 return
		// early.
		if (now - last_name_sent < 300000)
			return;
		last_name_sent = now;

		SecurityMaster sm = SecurityMaster.getInstance();
		// Each entry is added only when its value is set: a non-null name, a non-zero id, or a
		// non-empty spec.
		if (sm.ONAME != null) {
			DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		}

		Configure conf = Configure.getInstance();
		if (conf.OKIND != 0) {
			DataTextAgent.getInstance().add((byte) 57, conf.OKIND, conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			DataTextAgent.getInstance().add((byte) 63, conf.ONODE, conf.ONODE_NAME);
		}
		if (KubeUtil.container_key != 0) {
			DataTextAgent.getInstance().add((byte) 60, KubeUtil.container_key, KubeUtil.container_id);
		}

		if (ConfMTrace.mtrace_spec != null && ConfMTrace.mtrace_spec.length() > 0) {
			DataTextAgent.getInstance().add((byte) 53, ConfMTrace.mtrace_spec_hash,
					ConfMTrace.mtrace_spec);
		}

	}

	/**
	 * The pid is fixed at construction, and file is built lazily on the first check.
	 */
	private int pid = SysJMX.getProcessPID();
	File file = null;

	/**
	 * Presence of valvadex_<pid>.shutdown under valvadex.home (default ".") is reported as a
	 * SILENT_SHUTDOWN event. The file is deleted afterwards so the event fires once per file.
	 */
	private void checkAutoScaleIn() {
		// Built once, so later changes to valvadex.home are not picked up, and the start message
		// is logged only once.
		if (file == null) {
			String home = System.getProperty("valvadex.home", ".");
			file = new File(home, "valvadex_" + pid + ".shutdown");
			Logger.println(AnsiPrint
					.green("start shutdown-check: dir=[" + home + "] file=[valvadex_" + pid + ".shutdown" + "]"));
		}
		if (file.exists()) {
			Logger.println(AnsiPrint.red("silent-shutdown-event: " + file.getAbsolutePath()));
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			e.status = 1;
			DataPackSender.send(e);
			file.delete();
		}
	}

	public static String oom_message;
	public static String oom_thread;

	/**
	 * Tracks whether this class's handler is installed; the saved previous default is restored
	 * when the feature is turned off.
	 */
	static boolean set_exception_handler = false;
	static Thread.UncaughtExceptionHandler orgin_default_handler;

	/**
	 * Works as an idempotent toggle: when disabled it restores the saved handler only if it
	 * installed one, and when enabled it installs a wrapper only once.
	 */
	static void attachOOMAlert() {
		if (ConfSysMon.event_oom_enabled == false) {
			if (set_exception_handler == false)
				return;
			Thread.setDefaultUncaughtExceptionHandler(orgin_default_handler);
			orgin_default_handler = null;
			set_exception_handler = false;
			return;
		}

		if (set_exception_handler)
			return;
		set_exception_handler = true;

		final Thread.UncaughtExceptionHandler origin = Thread.getDefaultUncaughtExceptionHandler();
		orgin_default_handler = origin;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// The guard keeps a failure while recording from skipping the delegation to the
				// previous handler.
				try {
					if (e instanceof OutOfMemoryError) {
						oom_thread = t.getName();
						oom_message = e.getMessage();
					}
				} catch (Throwable ex) {
				}

				if (origin != null) {
					origin.uncaughtException(t, e);
				}
			}
		});

		Logger.yellow("Thread.setDefaultUncaughtExceptionHandler origin="
				+ (origin == null ? "null" : origin.getClass().getName()));
	}
}
