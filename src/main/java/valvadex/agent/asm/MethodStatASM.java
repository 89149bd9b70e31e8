/*
 * Methods matched by hook_method_stat_patterns get a startStat call on entry, whose result is
 * carried to an endStat call on exit along with the method's name and its throwable. The name is
 * passed only at exit, so startStat takes no arguments.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Calls, errors and time of the methods named by hook_method_stat_patterns are counted while
 * method_stat_enabled (TraceMethod.startStat, endStat).
 */
public class MethodStatASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startStat",
			"()Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endStat",
			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Throwable;)V");

	public MethodStatASM() {
		super(ConfHook.hook_method_stat_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, final String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushExitArgs() {
				// endStat receives, in its descriptor order, the startStat result, the
				// class.method name fixed as a constant at weave time, and the throwable.
				loadStat();
				push(methodName(className, name));
				loadThrown();
			}
		};
	}
}
