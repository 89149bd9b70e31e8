/*
 * Statistics table sent at each period's end through sendGeneral under "login".
 */
package valvadex.agent.stat;

public class StatTranxLogin extends StatKeyService {
	private static StatTranxLogin instance = new StatTranxLogin();

	public static StatTranxLogin getInstance() {
		return instance;
	}

	void send(long time) {
		sendGeneral("login", time);
	}
}
