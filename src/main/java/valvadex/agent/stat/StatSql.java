package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.TimeCount;

/**
 * Statements per (dbc, sql, service) for the current statistics period.
 */
public class StatSql extends StatTimeTable<StatSql.Key> {
	private static StatSql instance = new StatSql();

	public static StatSql getInstance() {
		return instance;
	}

	public void addSqlTime(int service, int dbc, int sql, int elapsed, boolean error) {
		addTime(new Key(dbc, sql, service), elapsed, error);
	}

	void send(long time) {
		HashMap<Key, TimeCount> t = take();
		if (t.size() == 0) {
			return;
		}
		StatSqlPack p = new StatSqlPack();
		p.time = time;
		p.dbc = new int[t.size()];
		p.sql = new int[t.size()];
		p.service = new int[t.size()];
		p.stat = new TimeCount[t.size()];
		int i = 0;
		Iterator<Map.Entry<Key, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Key, TimeCount> e = it.next();
			Key k = e.getKey();
			p.dbc[i] = k.dbc;
			p.sql[i] = k.sql;
			p.service[i] = k.service;
			p.stat[i] = e.getValue();
			i++;
		}
		DataPackSender.send(p);
	}

	static class Key {
		final int dbc;
		final int sql;
		final int service;

		Key(int dbc, int sql, int service) {
			this.dbc = dbc;
			this.sql = sql;
			this.service = service;
		}

		public int hashCode() {
			return (dbc * 31 + sql) * 31 + service;
		}

		public boolean equals(Object o) {
			if (o instanceof Key == false) {
				return false;
			}
			Key k = (Key) o;
			return dbc == k.dbc && sql == k.sql && service == k.service;
		}
	}
}
