package valvadex.agent.conf.util;

/**
 * service_name_mode values: "classmethod" (0) keeps the name the hook gives, "class" (1),
 * "method" (2), "firststring" (3) the first String argument, "index" (4) the argument at
 * service_name_index, "fullname" (5) the class, method and descriptor.
 */
public class ServiceNameMode {

	/**
	 * The position in this array is the mode number, so the order must not change.
	 */
	private static final String[] NAMES = { "classmethod", "class", "method", "firststring", "index", "fullname" };

	/**
	 * Unknown names give 0.
	 */
	public static int getMode(String name) {
		// A null name matches nothing, because equalsIgnoreCase is false for null, so it also
		// gives 0.
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * A call with no String argument is named "-", so it still gets a transaction name.
	 */
	public static String getFirstString(Object[] args) {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof String) {
					return (String) args[i];
				}
			}
		}
		return "-";
	}

	public static String getIndex(int index, Object[] args) {
		// An index at or past the end, or a null argument, also names the call "-".
		if (args == null || index >= args.length || args[index] == null) {
			return "-";
		}
		return args[index].toString();
	}
}
