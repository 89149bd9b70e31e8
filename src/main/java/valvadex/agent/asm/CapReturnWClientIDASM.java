package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The return value of a method named by hook_cap_return_wclientid_patterns identifies the web
 * client (user) of the current transaction (TraceCapture.wclientId).
 */
public class CapReturnWClientIDASM extends PatternASM {
	private static final HookAdviceAdapter.Call WCLIENT = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceCapture", "wclientId", "(Ljava/lang/Object;)V");

	public CapReturnWClientIDASM() {
		super(ConfHook.hook_cap_return_wclientid_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return returnValue(mv, access, className, name, desc, WCLIENT, null);
	}
}
