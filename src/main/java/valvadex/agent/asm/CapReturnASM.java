package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The return value of a method named by hook_cap_return_patterns is recorded as a message step
 * (TraceCapture.capReturn).
 */
public class CapReturnASM extends PatternASM {
	private static final HookAdviceAdapter.Call CAP = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceCapture", "capReturn", "(Ljava/lang/String;Ljava/lang/Object;)V");

	public CapReturnASM() {
		super(ConfHook.hook_cap_return_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return returnValue(mv, access, className, name, desc, CAP, methodName(className, name));
	}
}
