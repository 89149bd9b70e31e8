package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The first argument of a method named by hook_trace_name_patterns renames the current
 * transaction (TraceCapture.traceName).
 */
public class TraceNameASM extends CaptureASM {

	public TraceNameASM() {
		// traceName is the TraceCapture method that receives the method's first argument.
		super(ConfHook.hook_trace_name_patterns, "traceName", false);
	}
}
