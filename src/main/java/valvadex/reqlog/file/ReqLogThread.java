package valvadex.reqlog.file;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.util.DateUtil;
import valvadex.util.Hexa32;

/**
 * Writes one access-log line per ended HTTP transaction to reqlog-&lt;day&gt;.log in the log
 * directory. TxTrace leaves the context unreset for this thread, which resets it once written.
 */
public class ReqLogThread extends Thread {
	private static final int QUEUE_MAX = 10000;

	private static ReqLogThread instance;

	public static synchronized ReqLogThread getInstance() {
		if (instance == null) {
			instance = new ReqLogThread();
			instance.setName("ValvaDex-ReqLogThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private LinkedList<TraceContext> queue = new LinkedList<TraceContext>();

	private String day;
	private PrintWriter out;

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
				String line = format(ctx);
				ctx.reset();
				write(ctx.endTime, line);
			} catch (Throwable t) {
				Logger.println("ReqLog", 10, t.toString());
			}
		}
	}

	protected void write(long time, String line) throws Exception {
		PrintWriter w = open(DateUtil.timestamp(time).substring(0, 10));
		w.println(line);
		if (queue.isEmpty()) {
			w.flush();
		}
	}

	private PrintWriter open(String d) throws Exception {
		if (d.equals(day)) {
			return out;
		}
		if (out != null) {
			out.close();
		}
		File dir = ConfLog.log_dir.length() > 0 ? new File(ConfLog.log_dir) : new File(Configure.getHomeDir(), "logs");
		dir.mkdirs();
		out = new PrintWriter(new FileWriter(new File(dir, "reqlog-" + d + ".log"), true));
		day = d;
		return out;
	}

	/**
	 * One line: end time, then key=value fields, then the captured headers (h.), parameters (p.),
	 * cookies (c.) and response headers (r.).
	 */
	public static String format(TraceContext ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtil.timestamp(ctx.endTime));
		sb.append(" txid=").append(Hexa32.toString32(ctx.txid));
		sb.append(" method=").append(ctx.http_method);
		sb.append(" service=").append(ctx.service_name);
		sb.append(" status=").append(ctx.status);
		sb.append(" elapsed=").append(ctx.elapsed);
		sb.append(" ip=").append(ctx.remoteAddr);
		sb.append(" sql=").append(ctx.sql_count);
		sb.append(" httpc=").append(ctx.httpc_count);
		if (ctx.error != null) {
			sb.append(" error=").append(ctx.error.className);
		} else if (ctx.exception != null) {
			sb.append(" error=").append(ctx.exception.getClass().getName());
		}
		HttpLog log = ctx.reqlog;
		if (log != null) {
			append(sb, "h.", log.req_header_key, log.req_header_value);
			append(sb, "p.", log.req_parameter_key, log.req_parameter_value);
			append(sb, "c.", log.req_cookie_key, log.req_cookie_value);
			append(sb, "r.", log.resp_header_key, log.resp_header_value);
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String prefix, String[] keys, String[] values) {
		if (keys == null || values == null) {
			return;
		}
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				sb.append(' ').append(prefix).append(keys[i]).append('=').append(values[i]);
			}
		}
	}
}
