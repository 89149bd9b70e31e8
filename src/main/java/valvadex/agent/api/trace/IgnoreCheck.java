package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Matches service names against the prefixes of trace_ignore_url_prefix. Results are cached by
 * service hash and the cache is dropped when the setting changes.
 */
public class IgnoreCheck {

	private static String lastPrefix;
	private static String[] prefixes = new String[0];
	private static IntKeyLinkedMap<Boolean> cache = new IntKeyLinkedMap<Boolean>().setMax(5000);

	public static boolean isIgnoreUrl(int serviceHash, String serviceName) {
		String p = Configure.getInstance().trace_ignore_url_prefix;
		// Compared by reference: any new setting object, even with equal text, rebuilds the
		// prefixes.
		if (p != lastPrefix) {
			synchronized (IgnoreCheck.class) {
				String[] pp = StringUtil.tokenizer(p, ",");
				prefixes = pp == null ? new String[0] : pp;
				// Cleared so answers from the old prefixes do not outlive them.
				cache.clear();
				lastPrefix = p;
			}
		}
		Boolean b = cache.get(serviceHash);
		if (b != null) {
			return b.booleanValue();
		}
		String[] pp = prefixes;
		boolean ignore = false;
		for (int i = 0; i < pp.length; i++) {
			// Blank entries such as the middle one of "a,,b" match nothing.
			String x = pp[i].trim();
			if (x.length() > 0 && serviceName.startsWith(x)) {
				ignore = true;
				break;
			}
		}
		cache.put(serviceHash, ignore);
		return ignore;
	}
}
