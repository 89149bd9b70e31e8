package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The return value of a method named by hook_cap_return_login_patterns becomes the login of the
 * current transaction (TraceCapture.login).
 */
public class CapReturnLoginASM extends PatternASM {
	private static final HookAdviceAdapter.Call LOGIN = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceCapture", "login", "(Ljava/lang/Object;)V");

	public CapReturnLoginASM() {
		super(ConfHook.hook_cap_return_login_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return returnValue(mv, access, className, name, desc, LOGIN, null);
	}
}
