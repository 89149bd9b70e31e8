/*
 * Holds the flag for printing JVM arguments at agent boot, refreshed from Configure with a default
 * of true.
 */
package valvadex.agent;

public class ConfPrint {

	//---------------------------------//
	// print
	//---------------------------------//
	public static boolean print_agent_boot_jvm_args_enabled = true;
	
	
	public static synchronized void apply(Configure conf) {
		print_agent_boot_jvm_args_enabled = conf.getBoolean("print_agent_boot_jvm_args_enabled", true);
	}
}
