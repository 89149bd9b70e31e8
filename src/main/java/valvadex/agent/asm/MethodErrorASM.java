package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A hooked method (hook_method_patterns) that throws records the throwable as the transaction's
 * error (TxTrace.error) before it propagates.
 */
public class MethodErrorASM extends PatternASM {
	static final HookAdviceAdapter.Call ERROR = new HookAdviceAdapter.Call("valvadex/agent/api/trace/TxTrace",
			"error", "(Ljava/lang/Throwable;)V");

	public MethodErrorASM() {
		super(ConfHook.hook_method_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		// A null start means there is no entry call; only the error call on exit is woven.
		return new HookAdviceAdapter(mv, access, className, name, desc, null, ERROR) {
			{
				// With returns excluded, error runs only on an exit by throwing.
				exitOnReturn = false;
			}

			@Override
			protected void pushExitArgs() {
				loadThrown();
			}
		};
	}
}
