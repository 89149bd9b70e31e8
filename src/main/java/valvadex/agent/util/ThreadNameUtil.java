package valvadex.agent.util;

public class ThreadNameUtil {

	/**
	 * Marks a thread as the agent's own, e.g. "valvadex-Configure", so it is easy to tell apart in
	 * the application's thread dumps.
	 */
	public static void valvadex(Thread t) {
		String name = t.getClass().getName();
		// The simple name is taken after the last '.', so a nested class keeps its '$', e.g.
		// "valvadex-Outer$Inner".
		t.setName("valvadex-" + name.substring(name.lastIndexOf('.') + 1));
	}
}
