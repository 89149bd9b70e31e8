package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The arguments of a method named by hook_cap_args_patterns are recorded on entry as a message
 * step (TraceCapture.capArgs).
 */
public class CapArgsASM extends PatternASM {
	private static final HookAdviceAdapter.Call CAP = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceCapture", "capArgs", "(Ljava/lang/String;[Ljava/lang/Object;)V");

	public CapArgsASM() {
		super(ConfHook.hook_cap_args_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, final String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, CAP, null) {
			@Override
			protected void pushEnterArgs() {
				// The method name goes first. loadArgArray boxes every argument into an Object[],
				// which is empty when there are none.
				push(methodName(className, name));
				loadArgArray();
			}
		};
	}
}
