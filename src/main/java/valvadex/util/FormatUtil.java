package valvadex.util;

import java.text.DecimalFormat;

public class FormatUtil {

	public static String print(Object number, String pattern) {
		return new DecimalFormat(pattern).format(number);
	}
}
