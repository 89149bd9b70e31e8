/*
 * Converts the prod_level setting into one of three numeric tiers (1 basic, 2 standard, 3
 * advanced), which the is* checks compare against.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfProduct {

	public static String prod_level = "standard";
	private static int _prod_level_ = 1;

	public static void apply(Configure conf) {
		String v = conf.getValue("prod_level", "standard");
		if ("basic".equals(v)) {
			_prod_level_ = 1;
			prod_level = "basic";
		} else if ("standard".equals(v)) {
			_prod_level_ = 2;
			prod_level = "standard";
		} else {
			_prod_level_ = 3;
			prod_level = "advanced";
		}
	}

	public static boolean isBasic() {
		return _prod_level_ == 1;
	}

	public static boolean isStandard() {
		return _prod_level_ == 2;
	}

	public static boolean isAdvanced() {
		return _prod_level_ == 3;
	}
}
