package valvadex.agent.pii;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPIIMask;

/**
 * The compiled pii_mask_patterns, rebuilt by update() when the setting changes.
 */
public class PiiMask {
	private static String[] source = new String[0];
	private static Pattern[] patterns = new Pattern[0];

	/**
	 * Unchanged array contents keep the compiled patterns.
	 */
	public static synchronized void update() {
		String[] now = ConfPIIMask.pii_mask_patterns;
		if (Arrays.equals(now, source)) {
			return;
		}
		List<Pattern> p = new ArrayList<Pattern>();
		for (int i = 0; i < now.length; i++) {
			try {
				p.add(Pattern.compile(now[i]));
			} catch (Exception e) {
				Logger.println("PiiMask", "bad pattern " + now[i] + " " + e.getMessage());
			}
		}
		patterns = p.toArray(new Pattern[p.size()]);
		source = now;
	}
}
