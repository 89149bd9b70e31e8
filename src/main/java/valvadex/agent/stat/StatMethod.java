package valvadex.agent.stat;

import valvadex.util.BitUtil;

/**
 * Counts and times of the methods hooked by MethodStatASM, keyed by method hash and service.
 */
public class StatMethod extends StatKeyService {
	private static StatMethod instance = new StatMethod();

	public static StatMethod getInstance() {
		return instance;
	}

	public void addMethodTime(int service, int method, int elapsed, boolean error) {
		// The method is put in the high half, so it arrives as the pack's key and the service as
		// its service.
		addTime(Long.valueOf(BitUtil.composite(method, service)), elapsed, error);
	}

	void send(long time) {
		// An empty period sends nothing.
		sendGeneral("method", time);
	}
}
