package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The first argument of a method named by hook_gtid_args_patterns becomes the global transaction
 * id of the current transaction (TraceCapture.gtid).
 */
public class GtidArgsASM extends CaptureASM {

	public GtidArgsASM() {
		super(ConfHook.hook_gtid_args_patterns, "gtid", false);
	}
}
