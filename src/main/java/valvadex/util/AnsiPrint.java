package valvadex.util;

public class AnsiPrint {
	private static final String RESET = "\033[0m";

	public static String red(String s) {
		return "\033[31m" + s + RESET;
	}

	public static String green(String s) {
		return "\033[32m" + s + RESET;
	}

	public static String green(int n) {
		return green(Integer.toString(n));
	}

	public static String yellow(String s) {
		return "\033[33m" + s + RESET;
	}
}
