package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The first argument of a method named by hook_gtid_args_patterns becomes the global transaction
 * id of the current transaction (TraceCapture.gtid).
 */
public class GtidArgsASM extends PatternASM {
	static final HookAdviceAdapter.Call GTID = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceCapture",
			"gtid", "(Ljava/lang/Object;)V");

	public GtidArgsASM() {
		super(ConfHook.hook_gtid_args_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return firstArg(mv, access, className, name, desc, GTID);
	}
}
