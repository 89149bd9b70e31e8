package valvadex.agent.trace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Called by the code CustomLeakOpenASM, CustomLeakCloseASM and CollectionHolderASM weave.
 */
public class TraceLeak {

	/** A hooked open method returned: the transaction holds one more resource. */
	public static void open() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Close does not test the setting, so counts still fall after it is turned off.
		if (ctx != null && ConfTrace.trace_custom_leak_enabled)
			ctx.customLeak++;
	}

	/** A hooked close method was called: one resource fewer, never below none. */
	public static void close() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && ctx.customLeak > 0)
			ctx.customLeak--;
	}

	/**
	 * Names currently over the limit. All threads share this set, so it is only used under its own
	 * lock.
	 */
	private static Set<String> alerted = new HashSet<String>();

	/**
	 * values are the java.util fields of a holder after one of its hooked methods, names their
	 * "class.field". A collection or map past collection_holder_max_size raises one alert, and may
	 * raise another only after it has shrunk back under the limit.
	 */
	public static void checkSize(Object[] values, String[] names) {
		for (int i = 0; i < values.length; i++) {
			int size;
			if (values[i] instanceof Collection)
				size = ((Collection) values[i]).size();
			else if (values[i] instanceof Map)
				size = ((Map) values[i]).size();
			else
				continue;
			boolean over = size > ConfCollection.collection_holder_max_size;
			// Test and add happen together under the lock, so two threads seeing the same
			// oversized field send one alert. With a limit of 1000, sizes 1001 then 1500 alert
			// once; 900 clears it; 1001 alerts again.
			synchronized (alerted) {
				if (over == false) {
					alerted.remove(names[i]);
					continue;
				}
				if (alerted.add(names[i]) == false)
					continue;
			}
			// The event is built and sent outside the lock.
			EventPack p = new EventPack();
			p.level = 20;
			p.status = 1;
			p.title = "COLLECTION_SIZE";
			p.message = names[i] + " size " + size + " > " + ConfCollection.collection_holder_max_size;
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null)
				p.message += "\n" + ctx.service_name;
			DataPackSender.send(p);
		}
	}
}
