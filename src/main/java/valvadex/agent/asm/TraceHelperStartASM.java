package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The methods named by hook_trace_helper_start_patterns call PluginTraceHelperStart on entry.
 */
public class TraceHelperStartASM extends TraceHelperASM {

	public TraceHelperStartASM() {
		// A null end means no exit call is woven, so only helperStart runs.
		super(ConfHook.hook_trace_helper_start_patterns, START, null);
	}
}
