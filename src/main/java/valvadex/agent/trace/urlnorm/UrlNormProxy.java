package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;
import valvadex.util.StringUtil;

/**
 * Names a URI by the first pattern it fits: the patterns of trace_normalize_urls, then those that
 * UrlNormPathTreeBuilder found on its own. A pattern segment written "{...}" or "*" fits any one
 * path segment, e.g. "/user/{id}/info" fits "/user/37/info". The URI instance itself is returned
 * when no pattern fits.
 */
public class UrlNormProxy {

	private static Configure conf = Configure.getInstance();
	private static String configuredText;
	/**
	 * configuredText starts null, so the first call parses the setting unless the setting is null
	 * too.
	 */
	private static Patterns configured = new Patterns(new String[0]);

	public static String normalize(String uri) {
		// A reference compare; a new String instance of the setting triggers a reparse.
		if (conf.trace_normalize_urls != configuredText) {
			String text = conf.trace_normalize_urls;
			configured = Patterns.parse(text);
			configuredText = text;
		}
		String name = configured.match(uri);
		// Configured patterns win; the automatic ones are tried only when none of them fits.
		if (name != uri || conf.trace_auto_normalize_enabled == false) {
			return name;
		}
		return UrlNormPathTreeBuilder.normalize(uri);
	}

	public static class Patterns {
		final String[] names;
		final String[][] segments;

		public Patterns(String[] names) {
			this.names = new String[names.length];
			this.segments = new String[names.length][];
			for (int i = 0; i < names.length; i++) {
				// Names are trimmed, so " /a/{id}" in a comma list fits as "/a/{id}".
				this.names[i] = names[i].trim();
				this.segments[i] = split(this.names[i]);
			}
		}

		/** A comma list of patterns. */
		public static Patterns parse(String text) {
			String[] v = StringUtil.tokenizer(text, ",");
			// Text that yields no tokens gives an empty set that returns every URI unchanged.
			return new Patterns(v == null ? new String[0] : v);
		}

		public String match(String uri) {
			if (names.length == 0) {
				return uri;
			}
			String[] u = split(uri);
			for (int i = 0; i < segments.length; i++) {
				if (fits(segments[i], u)) {
					return names[i];
				}
			}
			return uri;
		}

		static boolean fits(String[] p, String[] u) {
			if (p.length != u.length) {
				return false;
			}
			for (int i = 0; i < p.length; i++) {
				// Patterns are tried in list order, and the first that fits names the URI.
				if (p[i].equals(u[i]) || p[i].equals("*") || (p[i].startsWith("{") && p[i].endsWith("}"))) {
					continue;
				}
				return false;
			}
			return true;
		}

		static String[] split(String path) {
			return StringUtil.split(path, '/');
		}
	}
}
