package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class TxWebUtil {

	/** Cookie that carries the web-client id when wclient_trace_type is 2. */
	public static final String WCID = "VALVADEX_WCID";

	public static boolean isStaticContents(String serviceName) {
		// Only a '.' after the last '/' starts an extension. "/img/x.png" gives "png" and "/a.b/c"
		// gives false.
		int x = serviceName.lastIndexOf('.');
		if (x < 0 || x < serviceName.lastIndexOf('/')) {
			return false;
		}
		return Configure.getInstance().isStaticContents(serviceName.substring(x + 1));
	}

	/**
	 * Reads the client id from its cookie; a client without one gets a new id, sent back as a
	 * cookie so later requests carry it.
	 */
	public static long getWCID(Request req, Response res, int remoteIp) {
		String cookie = req.getHeader("Cookie");
		if (cookie != null) {
			String v = parseCookie(cookie, WCID);
			if (v != null) {
				try {
					// A value that does not parse falls through to a new id.
					return Hexa32.toLong32(v);
				} catch (Throwable t) {
				}
			}
		}
		// XORing with the remote address mixes the client into the new id.
		long id = KeyGen.next() ^ remoteIp;
		try {
			// 31536000 seconds is 365 days. If the header cannot be added, the id is still
			// returned.
			res.addHeader("Set-Cookie", WCID + "=" + Hexa32.toString32(id) + "; Path=/; Max-Age=31536000");
		} catch (Throwable t) {
		}
		return id;
	}

	public static long getWCIDFromHeader(Request req) {
		String v = req.getHeader(WCID);
		if (v == null) {
			// 0 means no id.
			return 0;
		}
		try {
			return Hexa32.toLong32(v);
		} catch (Throwable t) {
			return 0;
		}
	}

	/** The client id is the hash of the application's own session cookie. */
	public static long getWCIDCustom(Request req, Response res, String key) {
		String cookie = req.getHeader("Cookie");
		if (cookie == null || key == null) {
			return 0;
		}
		String v = parseCookie(cookie, key);
		return v == null ? 0 : HashUtil.hash64(v);
	}

	public static String parseCookie(String cookieHeader, String name) {
		int from = 0;
		while (from < cookieHeader.length()) {
			int end = cookieHeader.indexOf(';', from);
			if (end < 0) {
				end = cookieHeader.length();
			}
			String pair = cookieHeader.substring(from, end).trim();
			int eq = pair.indexOf('=');
			// eq > 0 skips pairs with an empty name. Names are compared exactly, including case.
			if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
				String v = pair.substring(eq + 1).trim();
				// Strips one pair of surrounding double quotes. A lone '"' is kept.
				if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
			from = end + 1;
		}
		return null;
	}
}
