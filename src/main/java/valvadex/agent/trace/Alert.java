/*
 * Builds EventPacks for rejected requests and out-of-memory errors and sends them through
 * DataPackSender, each with a fixed level and title and status 1.
 */
package valvadex.agent.trace;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.IPUtil;

/**
 * Agent events sent to the server as EventPacks.
 */
public class Alert {

	public static void rejected(int serviceHash, String serviceName, int remoteIp) {
		// The remote address is given as an int and printed through IPUtil.toString.
		send((byte) 20, "REQUEST_REJECTED", "rejected request " + serviceName + " from " + IPUtil.toString(remoteIp));
	}

	public static void oom_error(String threadName, String message) {
		send((byte) 30, "OUT_OF_MEMORY", "OutOfMemoryError on thread " + threadName + ": " + message);
	}

	private static void send(byte level, String title, String message) {
		EventPack p = new EventPack();
		p.level = level;
		p.title = title;
		p.message = message;
		p.status = 1;
		DataPackSender.send(p);
	}
}
