package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A hooked method (hook_method_patterns) that throws records the throwable as the transaction's
 * error (TxTrace.error) before it propagates.
 */
public class MethodErrorASM extends IASM {
	private static final HookAdviceAdapter.Call ERROR = new HookAdviceAdapter.Call(
			"valvadex/agent/api/trace/TxTrace", "error", "(Ljava/lang/Throwable;)V");

	private HookPatterns patterns = new HookPatterns(ConfHook.hook_method_patterns);

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || name.startsWith("<")
						|| patterns.isMethod(className, name, mdesc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, mdesc, null, ERROR) {
					{
						exitOnReturn = false;
					}

					@Override
					protected void pushExitArgs() {
						loadThrown();
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets come from hook_method_patterns
	}
}
