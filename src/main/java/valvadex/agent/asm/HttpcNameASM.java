package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Methods named by hook_httpc_name_patterns name the outbound calls made inside them
 * (TraceHttpc.startName with class, method and first String argument; endName with the return
 * value), as hook_httpc_name_mode chooses.
 */
public class HttpcNameASM extends IASM {
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startName",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endName",
			"(Ljava/lang/Object;)V");

	private HookPatterns patterns = new HookPatterns(ConfHook.hook_httpc_name_patterns);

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
				return new HookAdviceAdapter(mv, access, className, name, mdesc, START, END) {
					{
						exitOnThrow = false;
					}

					@Override
					protected void pushEnterArgs() {
						push(className.replace('/', '.'));
						push(methodName);
						Type[] args = Type.getArgumentTypes(methodDesc);
						for (int i = 0; i < args.length; i++) {
							if ("java.lang.String".equals(args[i].getClassName())) {
								loadArg(i);
								return;
							}
						}
						visitInsn(ACONST_NULL);
					}

					@Override
					protected void pushExitArgs() {
						loadReturn();
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets come from hook_httpc_name_patterns
	}
}
