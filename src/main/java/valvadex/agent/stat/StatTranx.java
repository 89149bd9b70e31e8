/*
 * Holds the period's TransactionRec for each service hash and, at the period's end, sends all of
 * them together as one StatTransactionPack.
 */
package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.TransactionRec;

/**
 * One TransactionRec per service for the current statistics period.
 */
public class StatTranx extends StatTable<Integer, TransactionRec> {
	private static StatTranx instance = new StatTranx();

	public static StatTranx getInstance() {
		return instance;
	}

	/**
	 * Returns null when the service is new and the period's table is full.
	 */
	public TransactionRec getService(int service) {
		return get(Integer.valueOf(service));
	}

	TransactionRec create() {
		return new TransactionRec();
	}

	void send(long time) {
		// take swaps in an empty table, so records updated after this point count toward the next
		// period.
		HashMap<Integer, TransactionRec> t = take();
		// A period with no transactions sends no pack at all.
		if (t.size() == 0) {
			return;
		}
		StatTransactionPack p = new StatTransactionPack();
		p.time = time;
		// service and stat are parallel arrays: the record at stat[i] belongs to the service hash
		// at service[i].
		p.service = new int[t.size()];
		p.stat = new TransactionRec[t.size()];
		int i = 0;
		Iterator<Map.Entry<Integer, TransactionRec>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, TransactionRec> e = it.next();
			p.service[i] = e.getKey().intValue();
			p.stat[i] = e.getValue();
			i++;
		}
		DataPackSender.send(p);
	}
}
