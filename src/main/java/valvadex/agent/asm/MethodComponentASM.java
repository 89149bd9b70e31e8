package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;

/**
 * A component method named by hook_method_component_patterns is a method step while
 * trace_component_enabled, and its throwable is recorded on the transaction
 * (TraceMethod.startComponent, endComponent).
 */
public class MethodComponentASM extends MethodASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";

	public MethodComponentASM() {
		// This is the same weaving as MethodASM. Only the TraceMethod entry and exit methods
		// differ, and they keep the same descriptors.
		super(ConfHook.hook_method_component_patterns, new HookAdviceAdapter.Call(TRACE, "startComponent",
				"(Ljava/lang/String;)Ljava/lang/Object;"), new HookAdviceAdapter.Call(TRACE, "endComponent",
				"(Ljava/lang/Object;Ljava/lang/Throwable;)V"));
	}
}
