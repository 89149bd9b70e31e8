package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value of a method named by hook_gtid_return_patterns becomes the global transaction
 * id of the current transaction (TraceCapture.gtid).
 */
public class GtidReturnASM extends CaptureASM {

	public GtidReturnASM() {
		super(ConfHook.hook_gtid_return_patterns, "gtid", true);
	}
}
