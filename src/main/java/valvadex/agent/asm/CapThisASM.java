package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The object of an instance method named by hook_cap_this_patterns is recorded, as it is when the
 * method returns, as a message step (TraceCapture.capThis).
 */
public class CapThisASM extends PatternASM {
	private static final HookAdviceAdapter.Call CAP = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceCapture", "capThis", "(Ljava/lang/String;Ljava/lang/Object;)V");

	public CapThisASM() {
		super(ConfHook.hook_cap_this_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, final String name, String desc) {
		// A static method has no this and is left unchanged.
		if ((access & Opcodes.ACC_STATIC) != 0)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, null, CAP) {
			{
				// Only normal returns, so the object is recorded as a successful call left it.
				exitOnThrow = false;
			}

			@Override
			protected void pushExitArgs() {
				push(methodName(className, name));
				loadThis();
			}
		};
	}
}
