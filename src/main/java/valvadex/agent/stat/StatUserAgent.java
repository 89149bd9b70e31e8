/*
 * Counts calls per user-agent value through inc; at each period's end it sends the counts as a
 * StatUserAgentPack1, taking user agents from row 0 and counts from row 1 of takeCounts.
 */
package valvadex.agent.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatUserAgentPack1;

public class StatUserAgent extends StatCount {
	private static StatUserAgent instance = new StatUserAgent();

	public static StatUserAgent getInstance() {
		return instance;
	}

	public void incUserAgent(int userAgent) {
		inc(userAgent);
	}

	void send(long time) {
		int[][] t = takeCounts();
		if (t == null) {
			return;
		}
		StatUserAgentPack1 p = new StatUserAgentPack1();
		p.time = time;
		p.userAgent = t[0];
		p.count = t[1];
		DataPackSender.send(p);
	}
}
