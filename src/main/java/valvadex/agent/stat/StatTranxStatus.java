/*
 * At each period's end, repacks the StatGeneralPack built by takePack as a StatStatusPack, with
 * its key array as status; nothing is sent when takePack returns null.
 */
package valvadex.agent.stat;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatStatusPack;

public class StatTranxStatus extends StatKeyService {
	private static StatTranxStatus instance = new StatTranxStatus();

	public static StatTranxStatus getInstance() {
		return instance;
	}

	void send(long time) {
		StatGeneralPack g = takePack(time);
		if (g == null) {
			return;
		}
		StatStatusPack p = new StatStatusPack();
		p.time = time;
		p.status = g.key;
		p.service = g.service;
		p.stat = g.stat;
		DataPackSender.send(p);
	}
}
