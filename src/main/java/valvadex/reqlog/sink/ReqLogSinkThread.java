package valvadex.reqlog.sink;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.reqlog.file.ReqLogThread;

/**
 * Sends the access-log line of each ended HTTP transaction to the log sink (category "reqlog"),
 * then resets the context that TxTrace left unreset.
 */
public class ReqLogSinkThread extends ReqLogThread {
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

	protected void write(long time, String line) {
		LogSinkPack p = new LogSinkPack();
		p.time = time;
		p.category = "reqlog";
		p.content = line;
		DataPackSender.sendLogSink(p, false);
	}
}
