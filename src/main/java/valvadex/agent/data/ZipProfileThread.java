/*
 * Moves profiles from the threads that finish them to the collector in compressed batches. add()
 * queues each ProfilePack under the queue lock and wakes the one daemon thread that getInstance
 * starts. run() takes one pack per pass, appends it to the batch and checks the send limits after
 * every poll or timed wake. send() zips the batch into a single ZipPack and puts it on
 * TcpRequestMgr's profile queue. The batch fields are touched only by this thread, so they need no
 * lock.
 */
package valvadex.agent.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.CompressUtil;

/**
 * Batches profiles into zipped ZipPacks. A batch leaves when its profiles reach
 * trace_zip_max_buffer_size bytes, when its first profile waited trace_zip_max_wait_time and it
 * holds at least trace_zip_min_size bytes, or in any case after trace_zip_max_wait2_time.
 */
public class ZipProfileThread extends Thread {
	private static ZipProfileThread instance;

	/**
	 * Synchronized so that callers arriving together on first use share one started thread; it is
	 * a daemon, so it never keeps the JVM alive.
	 */
	public static synchronized ZipProfileThread getInstance() {
		if (instance == null) {
			instance = new ZipProfileThread();
			instance.setName("ValvaDex-ZipProfileThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private static Configure conf = Configure.getInstance();

	private LinkedList<ProfilePack> queue = new LinkedList<ProfilePack>();

	private List<AbstractPack> batch = new ArrayList<AbstractPack>();
	private int batchBytes;
	private long batchStart;

	private int dropped;
	private int debugProfiles;
	private int debugZips;
	private long debugLast = System.currentTimeMillis();

	/**
	 * A profile that finds the queue full is dropped.
	 */
	public void add(ProfilePack p) {
		synchronized (queue) {
			if (queue.size() >= ConfTrace.trace_zip_queue_size) {
				dropped++;
				return;
			}
			queue.add(p);
			queue.notify();
		}
	}

	public void run() {
		while (true) {
			try {
				ProfilePack p;
				synchronized (queue) {
					if (queue.isEmpty()) {
						// With a batch pending, wakes up to check its wait times.
						queue.wait(batch.isEmpty() ? 0 : 100);
					}
					p = queue.poll();
				}
				long now = System.currentTimeMillis();
				if (p != null) {
					DataPackSender.setInfo(p);
					if (batch.isEmpty()) {
						batchStart = now;
					}
					batch.add(p);
					// Only profile bytes count toward the size limits; a pack with no profile adds
					// 0 but still joins the batch.
					batchBytes += p.profile == null ? 0 : p.profile.length;
					debugProfiles++;
				}
				if (batch.isEmpty() == false) {
					long wait = now - batchStart;
					// With trace_zip_max_wait_time 1000, trace_zip_min_size 5000 and
					// trace_zip_max_wait2_time 3000, a 2000-byte batch below
					// trace_zip_max_buffer_size that has waited 1500 ms stays, and it leaves on
					// the first pass after 3000 ms.
					if (batchBytes >= ConfTrace.trace_zip_max_buffer_size
							|| (wait >= ConfTrace.trace_zip_max_wait_time && batchBytes >= ConfTrace.trace_zip_min_size)
							|| wait >= ConfTrace.trace_zip_max_wait2_time) {
						send();
					}
				}
				if (ConfTrace.debug_trace_zip_enabled && now >= debugLast + ConfTrace.debug_trace_zip_interval) {
					Logger.println("ZipProfile", "profiles=" + debugProfiles + " zips=" + debugZips + " dropped=" + dropped);
					debugProfiles = 0;
					debugZips = 0;
					dropped = 0;
					debugLast = now;
				}
			} catch (Throwable t) {
				// Any failure discards the whole pending batch, so the next pack starts a new one
				// with a fresh batchStart.
				batch = new ArrayList<AbstractPack>();
				batchBytes = 0;
				Logger.println("ZipProfile", 10, t.toString());
			}
		}
	}

	private void send() {
		ZipPack zp = new ZipPack();
		DataPackSender.setInfo(zp);
		zp.setRecords(batch);
		zp.status = 1;
		zp.records = CompressUtil.doZip(zp.records);
		batch = new ArrayList<AbstractPack>();
		batchBytes = 0;
		debugZips++;
		// Same level mapping as DataPackSender.send(ProfilePack).
		switch (conf.encrypt_level) {
		// By the flag bits TcpRequestMgr uses, encrypt_level 1 sends the zip plain, 2 hides it,
		// and any other level encrypts it.
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, false, zp);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, false, zp);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, false, zp);
			break;
		}
	}
}
