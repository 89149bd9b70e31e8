package valvadex.agent.counter.meter.tx;

import valvadex.lang.service.TxRecord;

/**
 * Meters the ended background transactions apart from the service ones.
 */
public class MeterServiceBackground {
	private static MeterServiceBackground instance = new MeterServiceBackground();

	public static MeterServiceBackground getInstance() {
		return instance;
	}

	/**
	 * Has its own meter, so background transactions never enter the service counts or the apdex.
	 */
	private TxMeter meter = new TxMeter();

	public void add(TxRecord tx) {
		meter.add(tx);
	}
}
