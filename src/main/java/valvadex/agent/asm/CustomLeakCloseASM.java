package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A method named by hook_custom_leak_close_patterns closes a resource of the current transaction
 * (TraceLeak.close lowers TraceContext.customLeak) when it is called.
 */
public class CustomLeakCloseASM extends PatternASM {
	private static final HookAdviceAdapter.Call CLOSE = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceLeak",
			"close", "()V");

	public CustomLeakCloseASM() {
		super(ConfHook.hook_custom_leak_close_patterns);
		initToo = true;
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, CLOSE, null);
	}
}
