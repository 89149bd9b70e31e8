/*
 * Checks the leak and collection-size hooks on the sample Res, which Woven.load renames to app.Res
 * and weaves under patterns set just before loading. Opens and closes move customLeak, and add
 * calls that grow items past collection_holder_max_size queue a single EventPack alert.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.EventPack;

public class LeakCollectionASMTest {

	@Test
	public void leaksCountAndBigCollectionsAlertOnce() throws Exception {
		ConfHook.hook_custom_leak_open_patterns = new String[] { "app.Res.open" };
		ConfHook.hook_custom_leak_close_patterns = new String[] { "app.Res.close" };
		ConfHook.hook_collection_holder_patterns = new String[] { "app.Res.add" };
		ConfCollection.collection_holder_max_size = 2;
		Object r = Woven.load(null, new Class<?>[] { Res.class }, "app/Res");
		TraceContext ctx = Woven.begin();
		try {
			Woven.call(r, "open");
			Woven.call(r, "open");
			Woven.call(r, "close");
			assertEquals(1, ctx.customLeak);
			Woven.call(r, "close");
			// Two opens and one close leave 1; two more closes bring it to 0, not below.
			Woven.call(r, "close");
			assertEquals(0, ctx.customLeak);

			// Drains packs queued earlier, so only alerts from the adds below are counted.
			Woven.sent(EventPack.class);
			for (int i = 0; i < 5; i++)
				Woven.call(r, "add");
			List<Object> alerts = Woven.sent(EventPack.class);
			assertEquals(1, alerts.size());
			// The alert fires once, at the third add, when size 3 first exceeds the limit 2; /test
			// is the service name set by Woven.begin.
			assertEquals("app.Res.items size 3 > 2\n/test", ((EventPack) alerts.get(0)).message);
		} finally {
			TraceContextManager.detach();
		}
	}
}

class Res {
	java.util.List<String> items = new ArrayList<String>();

	public void open() {
	}

	public void close() {
	}

	public void add() {
		items.add("x");
	}
}
