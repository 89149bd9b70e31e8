/*
 * Statistics table sent at each period's end through sendGeneral under the name "domain".
 */
package valvadex.agent.stat;

public class StatTranxDomain extends StatKeyService {
	private static StatTranxDomain instance = new StatTranxDomain();

	public static StatTranxDomain getInstance() {
		return instance;
	}

	void send(long time) {
		sendGeneral("domain", time);
	}
}
