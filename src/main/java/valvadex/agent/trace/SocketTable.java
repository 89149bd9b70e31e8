package valvadex.agent.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recently opened sockets by remote address and port, with how often each was opened and the
 * service and transaction of the last opening (0 when outside a transaction).
 */
public class SocketTable {

	private static class Info {
		byte[] ip;
		int port;
		int count;
		int service;
		long txid;
		long time;
	}

	private static final int MAX = 1000;

	/**
	 * Insertion order with the eldest dropped past MAX keeps at most 1000 addresses. Updating a
	 * known address does not move it, so the first seen is dropped first.
	 */
	private static Map<String, Info> table = new LinkedHashMap<String, Info>() {
		protected boolean removeEldestEntry(Map.Entry<String, Info> eldest) {
			return size() > MAX;
		}
	};

	public static synchronized void add(byte[] ip, int port, int serviceHash, long txid) {
		String key = toKey(ip, port);
		Info info = table.get(key);
		if (info == null) {
			info = new Info();
			info.ip = ip;
			info.port = port;
			table.put(key, info);
		}
		info.count++;
		info.service = serviceHash;
		info.txid = txid;
		info.time = System.currentTimeMillis();
	}

	private static String toKey(byte[] ip, int port) {
		StringBuilder sb = new StringBuilder();
		if (ip == null) {
			sb.append("unresolved");
		} else {
			for (int i = 0; i < ip.length; i++) {
				if (i > 0)
					sb.append('.');
				sb.append(ip[i] & 0xff);
			}
		}
		return sb.append(':').append(port).toString();
	}
}
