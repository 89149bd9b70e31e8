/*
 * Records each outgoing call's time and error flag under a four-int Row, and at send time maps the
 * taken key columns into one StatHttpcPack.
 */
package valvadex.agent.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.TimeCount;

/**
 * Outgoing calls per (url, host, port, service) for the current statistics period.
 */
public class StatHttpc extends StatColumnTable {
	private static StatHttpc instance = new StatHttpc();

	public static StatHttpc getInstance() {
		return instance;
	}

	StatHttpc() {
		super(4);
	}

	public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
		// The Row order must match cols[0] to cols[3] below and the width 4 given to super;
		// service comes last.
		addTime(new Row(url, host, port, service), elapsed, error);
	}

	void sendColumns(long time, int[][] cols, TimeCount[] stat) {
		StatHttpcPack p = new StatHttpcPack();
		p.time = time;
		p.url = cols[0];
		p.host = cols[1];
		p.port = cols[2];
		p.service = cols[3];
		p.stat = stat;
		DataPackSender.send(p);
	}
}
