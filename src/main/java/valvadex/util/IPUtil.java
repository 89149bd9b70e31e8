package valvadex.util;

/**
 * Dotted IPv4 text to and from 4 big-endian bytes or an int. Text that is not a dotted IPv4
 * address gives 0.0.0.0.
 */
public class IPUtil {

	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		if (ip == null)
			return b;
		String[] s = StringUtil.split(ip, '.');
		if (s.length != 4)
			return b;
		try {
			for (int i = 0; i < 4; i++) {
				b[i] = (byte) Integer.parseInt(s[i]);
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return b;
	}

	public static int toInt(String ip) {
		byte[] b = toBytes(ip);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static String toString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}
}
