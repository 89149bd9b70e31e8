package valvadex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads "-key value" pairs from command-line tokens; get("-key") gives the value. Tokens that
 * follow no key, and keys followed by another key or by nothing, are not recorded.
 */
public class ShellArg {
	private Map<String, String> values = new HashMap<String, String>();

	public ShellArg(String[] args) {
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].startsWith("-") && !args[i + 1].startsWith("-")) {
				values.put(args[i], args[i + 1]);
				i++;
			}
		}
	}

	public String get(String key) {
		return values.get(key);
	}
}
