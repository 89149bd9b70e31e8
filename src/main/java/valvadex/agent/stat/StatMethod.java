package valvadex.agent.stat;

/**
 * Counts and times of the methods hooked by MethodStatASM, keyed by method hash and service.
 */
public class StatMethod extends StatKeyService {
	private static StatMethod instance = new StatMethod();

	public static StatMethod getInstance() {
		return instance;
	}

	void send(long time) {
		sendGeneral("method", time);
	}
}
