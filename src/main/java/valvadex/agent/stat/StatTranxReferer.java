/*
 * Statistics table sent at each period's end through sendGeneral under the name "referer".
 */
package valvadex.agent.stat;

public class StatTranxReferer extends StatKeyService {
	private static StatTranxReferer instance = new StatTranxReferer();

	public static StatTranxReferer getInstance() {
		return instance;
	}

	void send(long time) {
		sendGeneral("referer", time);
	}
}
