/*
 * Records each statement's time and error flag under a three-int Row, and at send time maps the
 * taken key columns into one StatSqlPack.
 */
package valvadex.agent.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.TimeCount;

/**
 * Statements per (dbc, sql, service) for the current statistics period.
 */
public class StatSql extends StatColumnTable {
	private static StatSql instance = new StatSql();

	public static StatSql getInstance() {
		return instance;
	}

	StatSql() {
		super(3);
	}

	public void addSqlTime(int service, int dbc, int sql, int elapsed, boolean error) {
		// The Row order must match cols[0] to cols[2] below and the width 3 given to super.
		addTime(new Row(dbc, sql, service), elapsed, error);
	}

	void sendColumns(long time, int[][] cols, TimeCount[] stat) {
		StatSqlPack p = new StatSqlPack();
		p.time = time;
		p.dbc = cols[0];
		p.sql = cols[1];
		p.service = cols[2];
		p.stat = stat;
		DataPackSender.send(p);
	}
}
