/*
 * A single daemon thread that wakes every realtime_interval ms. It sends blocking detection and,
 * for some client id types, the real-time user count. It also watches the five-minute period
 * index, and when that index changes it calls sendStat. sendStat takes and sends every statistics
 * table under the start time of the period that just ended.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Every realtime_interval it reports the blocking transactions and the real-time users; when a
 * statistics period has passed it sends every statistics table of that period, stamped with the
 * period's start.
 */
public class TimingSender extends Thread {
	/**
	 * Five minutes in milliseconds; dividing the current time by this value gives the period
	 * index.
	 */
	private static final long PERIOD = 5 * 60 * 1000L;

	private static TimingSender instance;

	/**
	 * Synchronized so concurrent callers start at most one thread; later calls do nothing.
	 */
	public static synchronized void startInstance() {
		if (instance == null) {
			instance = new TimingSender();
			instance.setName("ValvaDex-TimingSender");
			instance.setDaemon(true);
			instance.start();
		}
	}

	private static Configure conf = Configure.getInstance();

	public void run() {
		// Period index at start; e.g. 1,000,000 ms / 300,000 gives period 3, which covers 900,000
		// to 1,199,999.
		long period = DateUtil.currentTime() / PERIOD;
		while (true) {
			ThreadUtil.sleep(conf.realtime_interval);
			try {
				BlockingDetect.getInstance().send();
				// TxTrace counts users only for these client id types.
				if (ConfUser.wclient_trace_type >= 1 && ConfUser.wclient_trace_type <= 4) {
					RealtimeUserPack1 p = new RealtimeUserPack1();
					p.time = DateUtil.currentTime();
					p.users = MeterUsers.getUsers();
					DataPackSender.send(p);
				}
				// When the clock reaches 1,200,000 the index becomes 4, so the tables are sent
				// stamped 3 × 300,000 = 900,000, the start of the period whose data they hold.
				long now = DateUtil.currentTime() / PERIOD;
				if (now != period) {
					sendStat(period * PERIOD);
					period = now;
				}
			} catch (Throwable t) {
				// Any failure is logged and the loop keeps running, so one bad send does not stop
				// later reports.
				Logger.println("TimingSender", 10, t.toString());
			}
		}
	}

	static void sendStat(long time) {
		StatTranx.getInstance().send(time);
		StatError.getInstance().send(time);
		StatHttpc.getInstance().send(time);
		StatSql.getInstance().send(time);
		StatRemoteIp.getInstance().send(time);
		StatUserAgent.getInstance().send(time);
		StatRemoteIPURL.getInstance().send(time);
		StatTranxStatus.getInstance().send(time);
		StatTranxLogin.getInstance().send(time);
		StatTranxDomain.getInstance().send(time);
		StatTranxReferer.getInstance().send(time);
		StatTranxMtCaller.getInstance().send(time);
		StatMethod.getInstance().send(time);
	}
}
