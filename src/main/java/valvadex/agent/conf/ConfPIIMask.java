package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Masking of personal data in collected texts: each pattern is a regular expression whose
 * matches are masked.
 */
public class ConfPIIMask {

	public static boolean pii_mask_enabled = false;
	public static String[] pii_mask_patterns = new String[0];

	public static void apply(Configure conf) {
		pii_mask_enabled = conf.getBoolean("pii_mask_enabled", false);
		// Commas split the list, so a single pattern cannot itself contain a comma.
		pii_mask_patterns = conf.getStringSet("pii_mask_patterns", "", ",").getArray();
	}
}
