/*
 * Sends the period's (key, service) timings as a StatGeneralPack named ipurl.
 */
package valvadex.agent.stat;

public class StatRemoteIPURL extends StatKeyService {
	private static StatRemoteIPURL instance = new StatRemoteIPURL();

	public static StatRemoteIPURL getInstance() {
		return instance;
	}

	void send(long time) {
		sendGeneral("ipurl", time);
	}
}
