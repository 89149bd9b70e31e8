package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * One step of the counter cycle: fills its part of the cycle's counter pack.
 */
public interface ICounterTask {
	/**
	 * Runs on the collector thread once per cycle; a throw is logged and the cycle goes on.
	 */
	public void process(CounterPack1 p);
}
