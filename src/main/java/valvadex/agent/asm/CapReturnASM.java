/*
 * Void methods are left alone, having no value to pass; other methods hand their name and boxed
 * return value to capReturn at each normal return, and with exitOnThrow false an exit by exception
 * is not hooked.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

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

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, final String name, String desc) {
		if (Type.getReturnType(desc).getSort() == Type.VOID)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, null, CAP) {
			{
				exitOnThrow = false;
			}

			@Override
			protected void pushExitArgs() {
				push(methodName(className, name));
				loadReturn();
			}
		};
	}
}
