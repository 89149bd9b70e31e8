package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of a method named by hook_cap_return_wclientid_patterns identifies the web
 * client (user) of the current transaction (TraceCapture.wclientId).
 */
public class CapReturnWClientIDASM extends CaptureASM {

	public CapReturnWClientIDASM() {
		// true hands over the return value at each normal return, not the first argument.
		super(ConfHook.hook_cap_return_wclientid_patterns, "wclientId", true);
	}
}
