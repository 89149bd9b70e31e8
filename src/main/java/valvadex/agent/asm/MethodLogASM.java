package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Entry and exit of the methods named by hook_method_log_patterns are logged with the current
 * transaction (TxTrace.startLog, endLog through TraceMethod).
 */
public class MethodLogASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startLog",
			"(Ljava/lang/Class;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endLog",
			"(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Class;)V");

	public MethodLogASM() {
		super(ConfHook.hook_method_log_patterns);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// a class literal (ldc) needs a class file of Java 5 or later
		if ((desc.version & 0xFFFF) < Opcodes.V1_5)
			return cv;
		return super.transform(cv, className, desc);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushEnterArgs() {
				// This pushes the hooked class's literal, which is why pre-Java 5 class files are
				// skipped.
				push(Type.getObjectType(className));
			}

			@Override
			protected void pushExitArgs() {
				// endLog gets the TraceContext that startLog returned, then the same class literal
				// again.
				loadStat();
				push(Type.getObjectType(className));
			}
		};
	}
}
