package valvadex.util;

/**
 * Packs two halves into one number and splits them again: two ints in a long, two shorts in an
 * int.
 */
public class BitUtil {

	public static long composite(int hi, int lo) {
		return ((long) hi << 32) | (lo & 0xffffffffL);
	}

	public static int composite(short hi, short lo) {
		return (hi << 16) | (lo & 0xffff);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		return (int) v;
	}

	public static short getHigh(int v) {
		return (short) (v >>> 16);
	}

	public static short getLow(int v) {
		return (short) v;
	}
}
