/*
 * Three independent, stateless helpers for configuration. The first reflects a configuration
 * object's public fields into a map of defaults. The second expands ${name} placeholders in loaded
 * properties from system properties. The third turns plain Java values into Value objects.
 */
package valvadex.lang.conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

public class ConfigValueUtil {

	/**
	 * The public instance fields of conf, by field name.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object conf) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		// getFields returns only public fields, inherited ones included, and static ones are
		// skipped below.
		Field[] fields = conf.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers())) {
				continue;
			}
			try {
				map.put(fields[i].getName(), fields[i].get(conf));
			} catch (Exception e) {
			}
		}
		return map;
	}

	/**
	 * Replaces ${name} in each value with the system property of that name (left as is when the
	 * property is not set). Keys the file does not hold fall back to the system properties.
	 */
	public static Properties replaceSysProp(Properties p) {
		// System properties become the defaults of out, so getProperty on a key the file lacks
		// falls back to them.
		Properties out = new Properties(System.getProperties());
		Enumeration<?> en = p.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			out.setProperty(key, replace(p.getProperty(key)));
		}
		return out;
	}

	private static String replace(String value) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			// With x set to "1", "a${x}b" becomes "a1b". With x unset it stays "a${x}b". A "${"
			// with no closing brace copies the rest unchanged.
			int start = value.indexOf("${", pos);
			int end = start < 0 ? -1 : value.indexOf('}', start + 2);
			if (end < 0) {
				sb.append(value.substring(pos));
				return sb.toString();
			}
			// Placeholders are looked up only among system properties, never among the file's own
			// keys.
			String prop = System.getProperty(value.substring(start + 2, end));
			sb.append(value.substring(pos, start));
			sb.append(prop == null ? value.substring(start, end + 1) : prop);
			pos = end + 1;
		}
	}

	public static Value toValue(Object o) {
		if (o == null) {
			return new NullValue();
		}
		if (o instanceof Boolean) {
			return new BooleanValue(((Boolean) o).booleanValue());
		}
		if (o instanceof Number) {
			// longValue drops any fraction, so 1.5 becomes 1.
			return new DecimalValue(((Number) o).longValue());
		}
		// Only object arrays recurse; a primitive array such as int[] is not an Object[] and ends
		// up as text.
		if (o instanceof Object[]) {
			Object[] arr = (Object[]) o;
			ListValue list = new ListValue();
			for (int i = 0; i < arr.length; i++) {
				list.add(toValue(arr[i]));
			}
			return list;
		}
		return new TextValue(o.toString());
	}
}
