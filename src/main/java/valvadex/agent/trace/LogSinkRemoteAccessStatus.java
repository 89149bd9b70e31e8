/*
 * Formats outgoing-call results and failed socket connects as single text lines and sends them as
 * LogSinkPacks in category RemoteAccessStatus. Each method checks logsink_remote_access_enabled
 * first, so nothing is built or sent while the setting is off.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.step.HttpcStepX;

/**
 * Sends one log-sink line per outgoing call or failed socket connect, when the setting
 * logsink_remote_access_enabled is on, so remote dependencies can be followed in the log view.
 */
public class LogSinkRemoteAccessStatus {

	private static final String CATEGORY = "RemoteAccessStatus";

	public static void httpOk(String host, HttpcStepX step) {
		if (enabled()) {
			// Produces a line such as "ok host=api status=200 elapsed=35".
			send("ok host=" + host + " status=" + step.status + " elapsed=" + step.elapsed);
		}
	}

	public static void httpError(String host, String url, HttpcStepX step) {
		if (enabled()) {
			send("error host=" + host + " url=" + url + " status=" + step.status);
		}
	}

	public static void httpError(String host, String url, HttpcStepX step, Throwable thr) {
		if (enabled()) {
			send("error host=" + host + " url=" + url + " status=" + step.status + " exception=" + thr);
		}
	}

	/**
	 * The address bytes are printed as dotted decimal; a null ip leaves the address empty, giving
	 * "connect socket=:80 message=...".
	 */
	public static void socketError(String kind, byte[] ip, int port, String msg) {
		if (enabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append(kind).append(" socket=");
			for (int i = 0; ip != null && i < ip.length; i++) {
				if (i > 0)
					sb.append('.');
				// Masking with 0xff prints bytes as unsigned, so byte -64 is written as 192.
				sb.append(ip[i] & 0xff);
			}
			send(sb.append(':').append(port).append(" message=").append(msg).toString());
		}
	}

	private static boolean enabled() {
		// Read on every call, so a changed setting takes effect on the next event.
		return Configure.getInstance().getBoolean("logsink_remote_access_enabled", false);
	}

	private static void send(String line) {
		LogSinkPack p = new LogSinkPack();
		p.category = CATEGORY;
		p.content = line;
		p.time = System.currentTimeMillis();
		DataPackSender.sendLogSink(p, false);
	}
}
