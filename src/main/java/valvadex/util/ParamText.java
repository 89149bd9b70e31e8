package valvadex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text with placeholders, "${key}" by default or with the given open and close marks.
 */
public class ParamText {
	private List<String> tokens = new ArrayList<String>();
	private List<Boolean> isKey = new ArrayList<Boolean>();

	public ParamText(String text) {
		this(text, "${", "}");
	}

	public ParamText(String text, String open, String close) {
		int pos = 0;
		while (true) {
			int x = text.indexOf(open, pos);
			int y = x < 0 ? -1 : text.indexOf(close, x + open.length());
			if (y < 0) {
				add(text.substring(pos), false);
				break;
			}
			add(text.substring(pos, x), false);
			add(text.substring(x + open.length(), y), true);
			pos = y + close.length();
		}
	}

	private void add(String s, boolean key) {
		tokens.add(s);
		isKey.add(key);
	}

	public List<String> getKeyList() {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < tokens.size(); i++) {
			if (isKey.get(i))
				keys.add(tokens.get(i));
		}
		return keys;
	}

	/**
	 * Every placeholder, whatever its key, becomes the given value.
	 */
	public String getText(Object value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			sb.append(isKey.get(i) ? String.valueOf(value) : tokens.get(i));
		}
		return sb.toString();
	}
}
