package valvadex.agent.trace.urlnorm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Logger;

/**
 * Finds URL patterns by itself. Until the scan time it records the URIs the application serves;
 * at the scan (run by RebuildUrlNormScheduler) every recorded URI with an id-like segment (digits,
 * hex with a digit, or a UUID) gives a pattern with that segment as "{}", so "/order/1052/items"
 * and "/order/77/items" are both named "/order/{}/items" from then on.
 */
public class UrlNormPathTreeBuilder {

	/**
	 * Caps the memory used; URIs past the cap are not recorded and give no pattern.
	 */
	private static final int MAX_URIS = 10000;

	private static long scanTime;
	private static Set<String> uris = new HashSet<String>();
	/**
	 * Volatile so normalize can read it without taking the lock.
	 */
	private static volatile UrlNormProxy.Patterns patterns;

	public static synchronized void start(long time) {
		scanTime = time;
		uris = new HashSet<String>();
		patterns = null;
	}

	static String normalize(String uri) {
		UrlNormProxy.Patterns p = patterns;
		if (p != null) {
			return p.match(uri);
		}
		synchronized (UrlNormPathTreeBuilder.class) {
			// scanTime 0 means start was never called, so nothing is collected.
			if (scanTime > 0 && uris.size() < MAX_URIS) {
				uris.add(uri);
			}
		}
		return uri;
	}

	/** Builds the patterns once the scan time has come. */
	static synchronized void buildIfDue(long now) {
		// Builds once per start; a later change of trace_normalize_urls_reset is needed to build
		// again.
		if (scanTime == 0 || patterns != null || now < scanTime) {
			return;
		}
		Set<String> names = new HashSet<String>();
		for (String uri : uris) {
			String t = template(uri);
			if (t != null) {
				names.add(t);
			}
		}
		patterns = new UrlNormProxy.Patterns(names.toArray(new String[names.size()]));
		// The recorded URIs are released once the patterns exist.
		uris = new HashSet<String>();
		Logger.println("UrlNorm", 10, "auto url patterns: " + names.size());
	}

	static String template(String uri) {
		String[] seg = UrlNormProxy.Patterns.split(uri);
		boolean changed = false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < seg.length; i++) {
			if (i > 0)
				sb.append('/');
			if (isId(seg[i])) {
				sb.append("{}");
				changed = true;
			} else {
				sb.append(seg[i]);
			}
		}
		// Null when no segment is id-like, so a plain URI adds no pattern.
		return changed ? sb.toString() : null;
	}

	/**
	 * "1052", "3f2a" and "12-34" are ids; "abc" has no digit and "v2" has a non-hex letter, so
	 * neither is.
	 */
	static boolean isId(String s) {
		if (s.length() == 0) {
			return false;
		}
		boolean digit = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				digit = true;
			} else if ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || c == '-') {
			} else {
				return false;
			}
		}
		return digit;
	}
}
