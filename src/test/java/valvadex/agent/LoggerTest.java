/*
 * Checks Logger's per-id rate limit, and that Logger writes lines to files under logs/ in
 * valvadex.home, one file per process name.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import valvadex.util.FileUtil;

public class LoggerTest {

	@Test
	public void intervalKeepsAnIdFromRepeating() {
		// With an interval of 60 the same id is refused on its second call while a new id passes.
		// An interval of 0 lets an id through every time, even straight after a refusal.
		assertTrue(Logger.checkOk("LoggerTest-a", 60));
		assertFalse(Logger.checkOk("LoggerTest-a", 60));
		assertTrue(Logger.checkOk("LoggerTest-b", 60));
		assertTrue(Logger.checkOk("LoggerTest-a", 0));
		assertTrue(Logger.checkOk("LoggerTest-c", 0));
		assertTrue(Logger.checkOk("LoggerTest-c", 0));
	}

	@Test
	public void writesToLogFileUnderHome() throws Exception {
		// nanoTime gives a new home on each run, so no log file from an earlier run changes the
		// count of 2.
		File home = new File(System.getProperty("java.io.tmpdir"), "vdx-logger-" + System.nanoTime());
		System.setProperty("valvadex.home", home.getPath());
		Logger.start();
		// Changing the process name between the two lines splits them into two files, each named
		// after its process name.
		Logger.setProcName("proc1");
		Logger.println("Id1", "first line");
		Logger.setProcName("proc2");
		Logger.println("second line", new RuntimeException("boom"));
		File[] files = new File(home, "logs").listFiles();
		assertEquals(2, files.length);
		for (int i = 0; i < files.length; i++) {
			String text = new String(FileUtil.readAll(files[i]), "UTF-8");
			// Files are matched by name prefix, since listFiles returns them in no set order.
			if (files[i].getName().startsWith("valvadex-proc1-")) {
				assertTrue(text.contains("[Id1] first line"));
			} else {
				assertTrue(files[i].getName().startsWith("valvadex-proc2-"));
				assertTrue(text.contains("second line") && text.contains("RuntimeException: boom"));
			}
		}
	}
}
