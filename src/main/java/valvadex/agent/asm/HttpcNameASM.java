/*
 * Wraps the methods that hook_httpc_name_patterns selects. TraceHttpc.startName runs on entry with
 * the dotted class name, the method name and the first String argument. endName runs with the
 * return value only when the method returns normally.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Methods named by hook_httpc_name_patterns name the next outbound call of their transaction
 * (TraceHttpc.startName with class, method and first String argument; endName with the return
 * value), as hook_httpc_name_mode chooses.
 */
public class HttpcNameASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startName",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endName",
			"(Ljava/lang/Object;)V");

	public HttpcNameASM() {
		super(ConfHook.hook_httpc_name_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			{
				// A method that throws skips endName.
				exitOnThrow = false;
			}

			@Override
			protected void pushEnterArgs() {
				push(className.replace('/', '.'));
				push(methodName);
				// Arguments are scanned by declared type. For (int, String, String), argument 1 is
				// pushed; a method with no String argument passes null.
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
}
