package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;

/**
 * Every URI under a prefix of trace_normalize_prefix is named by that prefix. The URI instance
 * itself is returned when no prefix matches.
 */
public class URLPrefixProxy {

	public static String normalize(String uri) {
		return match(Configure.getInstance().trace_normalize_prefix, uri);
	}

	public static String match(String[] prefix, String uri) {
		for (int i = 0; i < prefix.length; i++) {
			// Empty prefixes are skipped, as every URI starts with "". The first match in array
			// order wins, so with "/api" before "/api/v2" both are named "/api".
			if (prefix[i].length() > 0 && uri.startsWith(prefix[i])) {
				return prefix[i];
			}
		}
		return uri;
	}
}
