package valvadex.agent.asm;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Thread.start hands the caller's transaction to the new thread (TraceAsync.threadStart); the
 * thread's run(), Thread's own or a sub-class's, then runs as its child (TraceAsync.threadRun,
 * threadEnd: TxTrace.startChild, endChild).
 */
public class ThreadStartASM extends IASM {
	private static final String TRACE = "valvadex/agent/trace/TraceAsync";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "threadStart",
			"(Ljava/lang/Object;)V");
	private static final HookAdviceAdapter.Call RUN = new HookAdviceAdapter.Call(TRACE, "threadRun",
			"(Ljava/lang/Object;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "threadEnd",
			"(Lvalvadex/agent/trace/TraceContext;)V");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		final boolean isThread = "java/lang/Thread".equals(className);
		if (isThread == false && AsmUtil.isA(desc, "java/lang/Thread") == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || (access & Opcodes.ACC_STATIC) != 0
						|| "()V".equals(desc) == false)
					return mv;
				if (isThread && "start".equals(name)) {
					return new HookAdviceAdapter(mv, access, className, name, desc, START, null) {
						@Override
						protected void pushEnterArgs() {
							loadThis();
						}
					};
				}
				if ("run".equals(name)) {
					return new HookAdviceAdapter(mv, access, className, name, desc, RUN, END) {
						@Override
						protected void pushEnterArgs() {
							loadThis();
						}

						@Override
						protected void pushExitArgs() {
							loadStat();
						}
					};
				}
				return mv;
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList("java/lang/Thread"));
	}
}
