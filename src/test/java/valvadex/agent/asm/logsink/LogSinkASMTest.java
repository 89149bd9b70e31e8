/*
 * Checks that a method matched by hook_log_custom_patterns sends one LogSinkPack per log event and
 * hands the same content to the plugged-in LogSink. The sample Audit is loaded as app.Audit, and
 * its write method calls raw.
 */
package valvadex.agent.asm.logsink;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.asm.Woven;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.plugin.PluginLogSink;
import valvadex.agent.plugin.x.LogSink;
import valvadex.lang.pack.LogSinkPack;

public class LogSinkASMTest {

	@Test
	public void eachLogEventIsOnePack() throws Exception {
		ConfHook.hooklog_enabled = true;
		ConfHook.hook_log_custom_patterns = new String[] { "app.Audit.*" };
		Object audit = Woven.load(null, new Class<?>[] { Audit.class }, "app/Audit");
		final List<String> plugin = new ArrayList<String>();
		PluginLogSink.plugIn = new LogSink() {
			public void process(LogSinkPack p) {
				plugin.add(p.content);
			}
		};
		try {
			// Drains packs left by earlier code, so only the two calls below are counted.
			Woven.sent(LogSinkPack.class);
			// write calls raw: one event
			Woven.call(audit, "write", "paid", 3);
			Woven.call(audit, "raw", "refund");
			List<String> sent = new ArrayList<String>();
			for (Object p : Woven.sent(LogSinkPack.class))
				sent.add(((LogSinkPack) p).category + " " + ((LogSinkPack) p).content);
			// Arguments are joined with spaces, so write("paid", 3) gives "paid 3"; the raw call
			// nested in write adds no second pack.
			assertEquals("[app.Audit paid 3, app.Audit refund]", sent.toString());
			assertEquals("[paid 3, refund]", plugin.toString());
		} finally {
			PluginLogSink.plugIn = null;
		}
	}
}

class Audit {
	public void write(String what, int n) {
		raw(what);
	}

	public void raw(String what) {
	}
}
