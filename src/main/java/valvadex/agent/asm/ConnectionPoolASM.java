/*
 * Selects pool methods by the configured patterns and wraps each one whose name is not in the
 * ignore set. TracePool.start runs on entry, and TracePool.end runs on exit. The value that
 * loadStat pushes, which is the value start returned, goes back to end together with the class
 * name, the receiver, the return value and any throwable.
 */
package valvadex.agent.asm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The get-connection methods of the pools named by hook_connection_pool_patterns, less the names
 * in dbpool_ignore_method, are timed as DB connection openings and feed the pool figures
 * (TracePool.start, end).
 */
public class ConnectionPoolASM extends PatternASM {
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call("valvadex/agent/trace/TracePool",
			"start", "()Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call("valvadex/agent/trace/TracePool",
			"end", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	/**
	 * The set holds method names only, not descriptors, so every overload of an ignored name is
	 * left unwoven. It is built once, when this object is constructed.
	 */
	private Set<String> ignore = new HashSet<String>(
			Arrays.asList(Configure.getInstance().dbpool_ignore_method.getArray()));

	public ConnectionPoolASM() {
		super(ConfHook.hook_connection_pool_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, final String className, String name, String desc) {
		if (ignore.contains(name))
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushExitArgs() {
				loadStat();
				// Turns the internal name into dotted form, so a/b/Pool becomes a.b.Pool.
				push(className.replace('/', '.'));
				loadThisOrNull();
				loadReturn();
				loadThrown();
			}
		};
	}
}
