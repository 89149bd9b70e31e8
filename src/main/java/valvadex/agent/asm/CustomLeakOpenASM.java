package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A method named by hook_custom_leak_open_patterns that returns opens a resource of the current
 * transaction (TraceLeak.open raises TraceContext.customLeak).
 */
public class CustomLeakOpenASM extends PatternASM {
	private static final HookAdviceAdapter.Call OPEN = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceLeak",
			"open", "()V");

	public CustomLeakOpenASM() {
		super(ConfHook.hook_custom_leak_open_patterns);
		initToo = true;
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, null, OPEN) {
			{
				exitOnThrow = false;
			}
		};
	}
}
