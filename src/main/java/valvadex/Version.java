package valvadex;

/**
 * The agent version; keep it equal to the version in pom.xml.
 */
public class Version {
	public static final String VERSION = "1.0.0";

	/**
	 * Returns VERSION unchanged, with nothing appended.
	 */
	public static String getFullVersion() {
		return VERSION;
	}
}
