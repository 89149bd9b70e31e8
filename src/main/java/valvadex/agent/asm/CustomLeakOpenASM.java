package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A method named by hook_custom_leak_open_patterns that returns opens a resource of the current
 * transaction (TraceLeak.open raises TraceContext.customLeak).
 */
public class CustomLeakOpenASM extends IASM {
	private HookPatterns patterns = new HookPatterns(ConfHook.hook_custom_leak_open_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new CustomLeakCV(cv, className, patterns, "open");
	}

	public void reserved(ReservedSet reserved) {
	}
}

/**
 * Calls TraceLeak.open at the normal return, or TraceLeak.close at the entry, of the matching
 * methods.
 */
class CustomLeakCV extends ClassVisitor {
	private final String className;
	private final HookPatterns patterns;
	private final HookAdviceAdapter.Call call;

	CustomLeakCV(ClassVisitor cv, String className, HookPatterns patterns, String method) {
		super(IASM.API, cv);
		this.className = className;
		this.patterns = patterns;
		this.call = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceLeak", method, "()V");
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || AsmUtil.hasCode(access) == false || patterns.isMethod(className, name, desc) == false)
			return mv;
		if ("close".equals(call.name))
			return new HookAdviceAdapter(mv, access, className, name, desc, call, null);
		return new HookAdviceAdapter(mv, access, className, name, desc, null, call) {
			{
				exitOnThrow = false;
			}
		};
	}
}
