package valvadex.util;

import java.text.DecimalFormat;

public class FormatUtil {

	/**
	 * Formats a number with a DecimalFormat pattern such as "#,##0".
	 */
	public static String print(Object number, String pattern) {
		return new DecimalFormat(pattern).format(number);
	}
}
