package valvadex.agent.data;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * Test helper: profiles handed to the send queue (no collector is connected in tests, so they stay
 * queued), sent unzipped so each is seen as its own ProfilePack.
 */
public class SentProfiles {

	/**
	 * Profiles drained from the queue are kept, so a later find still sees packs an earlier call
	 * polled.
	 */
	private static List<ProfilePack> seen = new ArrayList<ProfilePack>();

	/** Applies the settings once now, so the Configure thread's first reload cannot undo a test's. */
	public static void init() {
		Configure.getInstance().reload();
		// Set after the reload, so that reload cannot put the configured zip setting back over it.
		ConfTrace.trace_zip_enabled = false;
	}

	/**
	 * Synchronized because each call drains the shared queue and reads the shared list. Returns
	 * the first profile whose service hash matches, or null.
	 */
	public static synchronized ProfilePack find(String serviceName) {
		TcpRequestMgr.Request r;
		while ((r = TcpRequestMgr.getInstance().poll()) != null) {
			if (r.pack instanceof ProfilePack)
				seen.add((ProfilePack) r.pack);
		}
		for (ProfilePack p : seen) {
			if (p.transaction.service == HashUtil.hash(serviceName))
				return p;
		}
		return null;
	}

	public static Step[] steps(ProfilePack p) {
		return Step.toObjects(p.profile);
	}
}
