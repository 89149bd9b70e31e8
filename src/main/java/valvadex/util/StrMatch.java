package valvadex.util;

/**
 * Wildcard pattern where '*' stands for any run of characters, e.g. "/api/*", "*.jsp" or
 * "*admin*". A pattern without '*' must match the whole text.
 */
public class StrMatch {
	private String pattern;
	private String[] parts;
	private boolean anyStart;
	private boolean anyEnd;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		this.anyStart = pattern.startsWith("*");
		this.anyEnd = pattern.endsWith("*");
		this.parts = StringUtil.tokenizer(pattern, "*");
	}

	public boolean include(String text) {
		if (text == null)
			return false;
		if (parts.length == 0)
			return true; // the pattern is only '*'
		int pos = 0;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (i == 0 && !anyStart) {
				if (!text.startsWith(p))
					return false;
				pos = p.length();
			} else if (i == parts.length - 1 && !anyEnd) {
				return text.length() - p.length() >= pos && text.endsWith(p);
			} else {
				int x = text.indexOf(p, pos);
				if (x < 0)
					return false;
				pos = x + p.length();
			}
		}
		return anyEnd || pos == text.length();
	}

	public boolean equals(Object o) {
		return o instanceof StrMatch && pattern.equals(((StrMatch) o).pattern);
	}

	public int hashCode() {
		return pattern.hashCode();
	}
}
