package valvadex.agent.trace.httpc.urlnorm;

import valvadex.agent.Configure;
import valvadex.agent.trace.urlnorm.URLPrefixProxy;
import valvadex.agent.trace.urlnorm.UrlNormProxy;

/**
 * Names outgoing-call URLs by the patterns of trace_httpc_normalize_urls (same form as
 * trace_normalize_urls) and the prefixes of trace_httpc_normalize_prefix. The patterns are read
 * at start and again whenever the setting changes.
 */
public class HttpcURLNormBuilder {

	private static Configure conf = Configure.getInstance();
	private static String patternText;
	private static UrlNormProxy.Patterns patterns;

	public static void start() {
		load();
	}

	public static String normalize(String path) {
		// Until start() has loaded the patterns, paths pass through unchanged.
		if (patterns == null) {
			return path;
		}
		// A reference compare: a changed setting is a new String, and an equal text in a new
		// instance only reloads the same patterns.
		if (conf.trace_httpc_normalize_urls != patternText) {
			load();
		}
		String name = patterns.match(path);
		// match returns the same instance when no pattern fits, so a different reference means a
		// pattern matched.
		if (name != path) {
			return name;
		}
		return URLPrefixProxy.match(conf.trace_httpc_normalize_prefix, path);
	}

	private static synchronized void load() {
		String text = conf.trace_httpc_normalize_urls;
		patterns = UrlNormProxy.Patterns.parse(text);
		patternText = text;
	}
}
