/*
 * Matched methods pass their hook arguments to a start call at entry, then hand its HookArgs
 * result and the return value to an end call at exit. The start and end calls are constructor
 * parameters, so TraceHelperStartASM and TraceHelperEndASM reuse this weaving with their own
 * pattern lists and with START, HOOK_ARGS or null.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The methods named by hook_trace_helper_patterns call the trace helper plugins on entry and on
 * exit (PluginTraceHelperStart and PluginTraceHelperEnd through TraceMethod).
 */
public class TraceHelperASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	/**
	 * This descriptor is shared by helperStart and hookArgs: three strings, the receiver and the
	 * argument array, returning the HookArgs that helperEnd receives.
	 */
	private static final String POINT = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Lvalvadex/agent/trace/HookArgs;";
	static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "helperStart", POINT);
	static final HookAdviceAdapter.Call HOOK_ARGS = new HookAdviceAdapter.Call(TRACE, "hookArgs", POINT);
	static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "helperEnd",
			"(Lvalvadex/agent/trace/HookArgs;Ljava/lang/Object;)V");

	private final HookAdviceAdapter.Call start;
	private final HookAdviceAdapter.Call end;

	public TraceHelperASM() {
		this(ConfHook.hook_trace_helper_patterns, START, END);
	}

	/**
	 * end may be null, as TraceHelperStartASM passes, which leaves only the entry call.
	 */
	TraceHelperASM(String[] setting, HookAdviceAdapter.Call start, HookAdviceAdapter.Call end) {
		super(setting);
		this.start = start;
		this.end = end;
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, start, end) {
			@Override
			protected void pushEnterArgs() {
				pushHookArgs();
			}

			@Override
			protected void pushExitArgs() {
				// helperEnd gets the HookArgs from entry and the method's return value.
				loadStat();
				loadReturn();
			}
		};
	}
}
