/*
 * Checks that ConfHook.getHookSignature follows the hook settings loaded by Configure. The
 * signature changes when patterns, an instrumentation switch or an ASM switch change, and it
 * returns to its first value when the settings do. Each load rewrites the whole config file, so
 * settings left out of the text go back to their defaults.
 */
package valvadex.agent.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import valvadex.agent.Configure;

public class ConfHookTest {

	private static void load(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		new Configure(true).reload();
	}

	@Test
	public void signatureFollowsHookSettingsAppliedByConfigure() throws Exception {
		File file = File.createTempFile("valvadex", ".conf");
		file.deleteOnExit();
		// Points the config file setting at the temp file that load rewrites.
		System.setProperty("valvadex.config.file", file.getPath());

		load(file, "");
		int base = ConfHook.getHookSignature();
		assertEquals(0, ConfHook.hook_service_patterns.length);
		assertFalse(ConfHook._has_async_runnable);

		// The comma-separated list is split and trimmed into two entries, and ignored classes are
		// kept in slash form, as com/x/Skip.
		load(file, "hook_service_patterns=com.x.Svc.run, com.x.Svc.stop\n"
				+ "hook_ignore_classes=com.x.Skip\n"
				+ "hook_async_runnable_patterns=com.x.Pool.go\n");
		assertArrayEquals(new String[] { "com.x.Svc.run", "com.x.Svc.stop" }, ConfHook.hook_service_patterns);
		assertTrue(ConfHook.hook_ignore_classes.hasKey("com/x/Skip"));
		assertTrue(ConfHook._has_async_runnable);
		int patterns = ConfHook.getHookSignature();
		assertNotEquals(base, patterns);

		// ConfInstrumentation.apply runs after ConfHook.apply; its switch must still count.
		load(file, "hook_service_patterns=com.x.Svc.run, com.x.Svc.stop\n"
				+ "hook_ignore_classes=com.x.Skip\n"
				+ "hook_async_runnable_patterns=com.x.Pool.go\n"
				+ "instrumentation_rmi_enabled=true\n");
		assertNotEquals(patterns, ConfHook.getHookSignature());

		// Only this line is in the file, so the patterns above are gone as well.
		load(file, "_enable_asm_jdbc=false\n");
		assertFalse(ConfHook._enable_asm_jdbc);
		assertNotEquals(base, ConfHook.getHookSignature());

		// Back to the same settings gives the same signature, so an unchanged reload keeps the list.
		load(file, "");
		assertEquals(base, ConfHook.getHookSignature());
		assertFalse(ConfHook.hook_ignore_classes.hasKey("com/x/Skip"));
	}
}
