/*
 * Classes that hook_service_patterns names go through a ServiceCV, which wraps each matching
 * method with TxTrace.startTx on entry and TxTrace.endTx on exit; other classes pass through
 * unchanged. ServiceCV is shared with ServiceBackgroundASM, and the owner class is the only
 * difference, so both kinds of transaction are woven the same way.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Methods named by hook_service_patterns run as service transactions (TxTrace.startTx, endTx).
 */
public class ServiceASM extends IASM {
	private HookPatterns patterns = new HookPatterns(ConfHook.hook_service_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// A class not named by any pattern is returned without a wrapping visitor, so none of its
		// methods are checked.
		if (patterns.isClass(className) == false)
			return cv;
		return new ServiceCV(cv, className, patterns, "valvadex/agent/api/trace/TxTrace");
	}

	public void reserved(ReservedSet reserved) {
		// targets come from hook_service_patterns
	}
}

/**
 * Wraps the matching methods with owner.startTx(name, class, method, desc, this, args) and
 * owner.endTx(ctx, return value, throwable).
 */
class ServiceCV extends ClassVisitor {
	private final String className;
	private final HookPatterns patterns;
	private final HookAdviceAdapter.Call start;
	private final HookAdviceAdapter.Call end;

	ServiceCV(ClassVisitor cv, String className, HookPatterns patterns, String owner) {
		super(IASM.API, cv);
		this.className = className;
		this.patterns = patterns;
		// startTx takes six values (name, class, method, desc, this, args) and returns the
		// TraceContext that endTx later receives as its first argument.
		this.start = new HookAdviceAdapter.Call(owner, "startTx",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Lvalvadex/agent/trace/TraceContext;");
		this.end = new HookAdviceAdapter.Call(owner, "endTx",
				"(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Object;Ljava/lang/Throwable;)V");
	}

	@Override
	public MethodVisitor visitMethod(int access, final String name, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A method is left alone when the next visitor dropped it (null), when hasCode reports no
		// body, or when it is a constructor or static initialiser (name starts with '<'); only
		// after these checks is the pattern consulted.
		if (mv == null || AsmUtil.hasCode(access) == false || name.startsWith("<")
				|| patterns.isMethod(className, name, desc) == false)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, start, end) {
			@Override
			protected void pushEnterArgs() {
				// The first startTx argument is the class.method name; pushHookArgs supplies the
				// values for the remaining five parameters.
				push(PatternASM.methodName(className, name));
				pushHookArgs();
			}

			@Override
			protected void pushExitArgs() {
				// endTx gets the startTx context, the return value and the throwable, matching its
				// three-parameter descriptor.
				loadStat();
				loadReturn();
				loadThrown();
			}
		};
	}
}
