package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A method named by hook_method_patterns is a method step of the current transaction
 * (TraceMethod.startMethod, endMethod).
 */
public class MethodASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startMethod",
			"(Ljava/lang/String;)Ljava/lang/Object;");
	static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endMethod",
			"(Ljava/lang/Object;Ljava/lang/Throwable;)V");

	private final HookAdviceAdapter.Call start;
	private final HookAdviceAdapter.Call end;

	/**
	 * The public visitor uses hook_method_patterns with the startMethod and endMethod calls.
	 */
	public MethodASM() {
		this(ConfHook.hook_method_patterns, START, END);
	}

	/** start(class.method) on entry; end(its result, throwable or null) on the way out. */
	MethodASM(String[] setting, HookAdviceAdapter.Call start, HookAdviceAdapter.Call end) {
		super(setting);
		this.start = start;
		this.end = end;
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, final String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, start, end) {
			@Override
			protected void pushEnterArgs() {
				// The step name is the dotted class plus the method, e.g. com/x/Foo and bar give
				// com.x.Foo.bar.
				push(methodName(className, name));
			}

			@Override
			protected void pushExitArgs() {
				// endMethod gets the value startMethod returned, then the throwable or null,
				// matching its descriptor.
				loadStat();
				loadThrown();
			}
		};
	}
}
