package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;

/**
 * Transactions per calling agent (pcode, okind, spec), caller URL and own URL for the current
 * statistics period.
 */
public class StatTranxMtCaller extends StatTimeTable<StatTranxMtCaller.KEY> {
	private static StatTranxMtCaller instance = new StatTranxMtCaller();

	public static StatTranxMtCaller getInstance() {
		return instance;
	}

	/**
	 * Returns null when the key is new and the period's table is full.
	 */
	public TimeCount getService(KEY key) {
		return get(key);
	}

	/**
	 * One StatGeneralPack per calling agent; its name "mtcaller,pcode,okind,spec" names the caller,
	 * key holds the caller URL and service the own URL.
	 */
	void send(long time) {
		HashMap<KEY, TimeCount> t = take();
		// Rows are grouped by calling agent, because the caller is carried in the pack name and
		// one pack can name only one caller.
		HashMap<String, List<Map.Entry<KEY, TimeCount>>> callers = new HashMap<String, List<Map.Entry<KEY, TimeCount>>>();
		Iterator<Map.Entry<KEY, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<KEY, TimeCount> e = it.next();
			KEY k = e.getKey();
			// For example, pcode 7, okind 2 and spec 0 give "mtcaller,7,2,0".
			String name = "mtcaller," + k.caller_pcode + "," + k.caller_okind + "," + k.caller_spec;
			List<Map.Entry<KEY, TimeCount>> list = callers.get(name);
			if (list == null) {
				list = new ArrayList<Map.Entry<KEY, TimeCount>>();
				callers.put(name, list);
			}
			list.add(e);
		}
		// An empty period has no groups, so no pack is sent.
		Iterator<Map.Entry<String, List<Map.Entry<KEY, TimeCount>>>> ci = callers.entrySet().iterator();
		while (ci.hasNext()) {
			Map.Entry<String, List<Map.Entry<KEY, TimeCount>>> c = ci.next();
			List<Map.Entry<KEY, TimeCount>> list = c.getValue();
			StatGeneralPack p = new StatGeneralPack();
			p.time = time;
			p.name = c.getKey();
			p.key = new int[list.size()];
			p.service = new int[list.size()];
			p.stat = new TimeCount[list.size()];
			for (int i = 0; i < list.size(); i++) {
				p.key[i] = list.get(i).getKey().caller_url;
				p.service[i] = list.get(i).getKey().url;
				p.stat[i] = list.get(i).getValue();
			}
			DataPackSender.send(p);
		}
	}

	/**
	 * The fields are public and mutable, but hashCode and equals use all five, so a key must not
	 * be changed once it is in the table.
	 */
	public static class KEY {
		public long caller_pcode;
		public int caller_okind;
		public int caller_spec;
		public int caller_url;
		public int url;

		public int hashCode() {
			// This is the usual 31-multiplier combination over all five fields, with the long
			// folded to an int first.
			return ((((int) (caller_pcode ^ (caller_pcode >>> 32)) * 31 + caller_okind) * 31 + caller_spec) * 31
					+ caller_url) * 31 + url;
		}

		public boolean equals(Object o) {
			if (o instanceof KEY == false) {
				return false;
			}
			KEY k = (KEY) o;
			return caller_pcode == k.caller_pcode && caller_okind == k.caller_okind && caller_spec == k.caller_spec
					&& caller_url == k.caller_url && url == k.url;
		}
	}
}
