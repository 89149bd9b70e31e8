package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The methods named by hook_trace_helper_end_patterns call PluginTraceHelperEnd on exit, with the
 * hook point taken on entry.
 */
public class TraceHelperEndASM extends TraceHelperASM {

	public TraceHelperEndASM() {
		// hookArgs builds the hook point on entry without calling the start plugins.
		super(ConfHook.hook_trace_helper_end_patterns, HOOK_ARGS, END);
	}
}
