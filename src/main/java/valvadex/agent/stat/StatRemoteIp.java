/*
 * Counts how often each remote IP int is seen in the period and sends the counts as parallel ip
 * and count arrays.
 */
package valvadex.agent.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatRemoteIpPack;

public class StatRemoteIp extends StatCount {
	private static StatRemoteIp instance = new StatRemoteIp();

	public static StatRemoteIp getInstance() {
		return instance;
	}

	public void incRemoteIp(int ip) {
		// An ip of 0 is ignored, and one that finds no slot is dropped.
		inc(ip);
	}

	void send(long time) {
		int[][] t = takeCounts();
		if (t == null) {
			return;
		}
		StatRemoteIpPack p = new StatRemoteIpPack();
		p.time = time;
		p.ip = t[0];
		p.count = t[1];
		DataPackSender.send(p);
	}
}
