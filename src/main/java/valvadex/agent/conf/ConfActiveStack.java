/*
 * Settings group whose apply reads no keys and changes no state.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfActiveStack {

	public static void apply(Configure conf) {
	}
}
