package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of a method named by hook_cap_return_login_patterns becomes the login of the
 * current transaction (TraceCapture.login).
 */
public class CapReturnLoginASM extends CaptureASM {

	public CapReturnLoginASM() {
		// true hands over the return value at each normal return, not the first argument.
		super(ConfHook.hook_cap_return_login_patterns, "login", true);
	}
}
