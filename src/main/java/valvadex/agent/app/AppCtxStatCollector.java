/*
 * endTx adds count, errors, total and maximum elapsed per context name under one lock. update
 * swaps in an empty table under that lock and builds packs from the old one outside it, so
 * transactions ending during a send land in the next cycle. getContextPath resolves a service name
 * to its context and caches the answer by service hash.
 */
package valvadex.agent.app;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.value.DecimalValue;
import valvadex.util.IntKeyLinkedMap;

/**
 * Transactions per application context. The context of a service is the longest entry of
 * app_context_path_set it starts with, otherwise its first app_context_path_depth path segments.
 * update, run each counter cycle, sends what was gathered as one "app_context" TagCountPack per
 * context.
 */
public class AppCtxStatCollector {

	private static AppCtxStatCollector instance = new AppCtxStatCollector();

	public static AppCtxStatCollector getInstance() {
		return instance;
	}

	private static Configure conf = Configure.getInstance();
	/**
	 * Keyed by service hash only and not cleared when the path settings change.
	 */
	private static IntKeyLinkedMap<String> pathCache = new IntKeyLinkedMap<String>().setMax(5000);

	static class Stat {
		int count;
		int error;
		long time;
		int time_max;
	}

	private final Object lock = new Object();
	private Map<String, Stat> table = new HashMap<String, Stat>();

	public static String getContextPath(int serviceHash, String serviceName, TraceContext ctx) {
		String path = pathCache.get(serviceHash);
		if (path != null) {
			return path;
		}
		String[] set = conf.app_context_path_set.getArray();
		for (int i = 0; i < set.length; i++) {
			// Keeps the longest matching entry, so "/shop/admin" wins over "/shop" for
			// "/shop/admin/x".
			if (serviceName.startsWith(set[i]) && (path == null || set[i].length() > path.length())) {
				path = set[i];
			}
		}
		if (path == null) {
			// Example with depth 2: "/shop/cart/add" ends at 5, then 10, giving "/shop/cart";
			// "/shop" finds no second slash and stays whole. Searching from end+1 skips the
			// leading slash; depth 0 leaves end at 0 and gives "/".
			int end = 0;
			for (int d = 0; d < conf.app_context_path_depth; d++) {
				int x = serviceName.indexOf('/', end + 1);
				if (x < 0) {
					end = serviceName.length();
					break;
				}
				end = x;
			}
			path = end == 0 ? "/" : serviceName.substring(0, end);
		}
		pathCache.put(serviceHash, path);
		return path;
	}

	public void endTx(String appctx, TxRecord tx) {
		if (appctx == null) {
			return;
		}
		synchronized (lock) {
			Stat s = table.get(appctx);
			if (s == null) {
				s = new Stat();
				table.put(appctx, s);
			}
			s.count++;
			if (tx.error != 0) {
				s.error++;
			}
			s.time += tx.elapsed;
			s.time_max = Math.max(s.time_max, tx.elapsed);
		}
	}

	public static void update() {
		Map<String, Stat> sent;
		synchronized (instance.lock) {
			// Nothing ended since the last cycle: no swap and no packs.
			if (instance.table.isEmpty()) {
				return;
			}
			sent = instance.table;
			instance.table = new HashMap<String, Stat>();
		}
		Iterator<Map.Entry<String, Stat>> it = sent.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Stat> e = it.next();
			Stat s = e.getValue();
			TagCountPack p = new TagCountPack();
			p.category = "app_context";
			p.putTag("appctx", e.getKey());
			p.data.put("count", new DecimalValue(s.count));
			p.data.put("error", new DecimalValue(s.error));
			p.data.put("time", new DecimalValue(s.time));
			p.data.put("time_max", new DecimalValue(s.time_max));
			DataPackSender.send(p);
		}
	}
}
