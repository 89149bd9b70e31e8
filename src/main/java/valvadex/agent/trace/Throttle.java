/*
 * Turns the comma lists in three settings into int sets: hashed URLs, and IPs converted to ints.
 * Each set is rebuilt only when its setting's text differs from the text it was last built from.
 * isBlocking checks the service hash and remote IP against the blocked sets, and isPassing checks
 * the service hash against the pass set.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.io.DataInputX;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

/**
 * Throttle lists, read from the settings throttle_blocked_url and throttle_blocked_ip (always
 * turned away) and throttle_pass_url (never turned away when over throttle_limit). Each is a
 * comma list; the lists are rebuilt when a setting changes.
 */
public class Throttle {

	/**
	 * The setting text each set was last built from; null at start, so the first call always
	 * builds the sets.
	 */
	private static String blockedUrlText, blockedIpText, passUrlText;
	private static IntSet blockedUrl = new IntSet();
	private static IntSet blockedIp = new IntSet();
	private static IntSet passUrl = new IntSet();

	public static boolean isBlocking(int serviceHash, int remoteIp) {
		Configure conf = Configure.getInstance();
		String u = conf.getValue("throttle_blocked_url", "");
		if (!u.equals(blockedUrlText)) {
			blockedUrl = hashSet(u, false);
			blockedUrlText = u;
		}
		String ip = conf.getValue("throttle_blocked_ip", "");
		if (!ip.equals(blockedIpText)) {
			blockedIp = hashSet(ip, true);
			blockedIpText = ip;
		}
		// Either a blocked URL hash or a blocked IP is enough to block.
		return blockedUrl.contains(serviceHash) || blockedIp.contains(remoteIp);
	}

	public static boolean isPassing(int serviceHash, String serviceName) {
		String p = Configure.getInstance().getValue("throttle_pass_url", "");
		if (!p.equals(passUrlText)) {
			passUrl = hashSet(p, false);
			passUrlText = p;
		}
		return passUrl.contains(serviceHash);
	}

	private static IntSet hashSet(String text, boolean ip) {
		IntSet set = new IntSet();
		String[] v = StringUtil.tokenizer(text, ",");
		for (int i = 0; v != null && i < v.length; i++) {
			// Entries are trimmed and blank ones skipped, so " /a , " yields only "/a".
			String x = v[i].trim();
			if (x.length() == 0)
				continue;
			// IP entries become the int read from the address bytes at offset 0; URL entries
			// become HashUtil.hash of the text, matched against serviceHash.
			set.put(ip ? DataInputX.toInt(IPUtil.toBytes(x), 0) : HashUtil.hash(x));
		}
		return set;
	}
}
