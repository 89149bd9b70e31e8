package valvadex.reqlog.sink;

import java.util.LinkedList;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.LogSinkPack;
import valvadex.reqlog.file.ReqLogThread;

/**
 * Sends the access-log line of each ended HTTP transaction to the log sink (category "reqlog"),
 * then resets the context that TxTrace left unreset.
 */
public class ReqLogSinkThread extends Thread {
	private static final int QUEUE_MAX = 10000;

	private static ReqLogSinkThread instance;

	public static synchronized ReqLogSinkThread getInstance() {
		if (instance == null) {
			instance = new ReqLogSinkThread();
			instance.setName("ValvaDex-ReqLogSinkThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private LinkedList<TraceContext> queue = new LinkedList<TraceContext>();

	public void add(TraceContext ctx) {
		synchronized (queue) {
			if (queue.size() >= QUEUE_MAX) {
				ctx.reset();
				return;
			}
			queue.add(ctx);
			queue.notify();
		}
	}

	public void run() {
		while (true) {
			try {
				TraceContext ctx;
				synchronized (queue) {
					while (queue.isEmpty()) {
						queue.wait();
					}
					ctx = queue.removeFirst();
				}
				LogSinkPack p = new LogSinkPack();
				p.time = ctx.endTime;
				p.category = "reqlog";
				p.content = ReqLogThread.format(ctx);
				ctx.reset();
				DataPackSender.sendLogSink(p, false);
			} catch (Throwable t) {
				Logger.println("ReqLogSink", 10, t.toString());
			}
		}
	}
}
