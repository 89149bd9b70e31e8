package valvadex.util;

import java.util.Random;

/**
 * Random 64-bit ids for transactions and steps; 0 is never returned, as it means no id.
 */
public class KeyGen {
	private static Random random = new Random();

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	public static long next() {
		long k = random.nextLong();
		while (k == 0) {
			k = random.nextLong();
		}
		return k;
	}
}
