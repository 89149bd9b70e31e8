/*
 * Copies the four OpenMx settings from Configure on each apply; each default in apply matches the
 * field's initializer, so dropping a key on reload restores its starting value.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfOpenMx {

	public static boolean openmx_enabled = false;
	public static boolean openmx_tx_status_enabled = false;
	public static boolean debug_openmx_enabled = false;
	public static int openmx_interval = 10000;

	public static void apply(Configure conf) {
		openmx_enabled = conf.getBoolean("openmx_enabled", false);
		openmx_tx_status_enabled = conf.getBoolean("openmx_tx_status_enabled", false);
		debug_openmx_enabled = conf.getBoolean("debug_openmx_enabled", false);
		openmx_interval = conf.getInt("openmx_interval", 10000);
	}
}
