/*
 * Thread.start and any no-argument run() of Thread or a subclass are woven. start calls
 * threadStart with the thread. run is bracketed by threadRun, whose TraceContext result is handed
 * to threadEnd at exit. transform restricts the wildcard run pattern to Thread and its subclasses,
 * and reserved claims java/lang/Thread.
 */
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
public class ThreadStartASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceAsync";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "threadStart",
			"(Ljava/lang/Object;)V");
	private static final HookAdviceAdapter.Call RUN = new HookAdviceAdapter.Call(TRACE, "threadRun",
			"(Ljava/lang/Object;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "threadEnd",
			"(Lvalvadex/agent/trace/TraceContext;)V");

	public ThreadStartASM() {
		super(new String[] { "java.lang.Thread.start()V", "*.run()V" });
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// The *.run()V pattern would match any class, so classes that are neither Thread nor a
		// subclass of it are returned unwoven here.
		if ("java/lang/Thread".equals(className) == false && AsmUtil.isA(desc, "java/lang/Thread") == false)
			return cv;
		return super.transform(cv, className, desc);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		// A static start or run has no thread instance to pass, so it is left as is.
		if ((access & Opcodes.ACC_STATIC) != 0)
			return mv;
		if ("start".equals(name)) {
			// start has only an entry call (end is null), so the thread is handed on as the method
			// is entered.
			return new HookAdviceAdapter(mv, access, className, name, desc, START, null) {
				@Override
				protected void pushEnterArgs() {
					loadThis();
				}
			};
		}
		return new HookAdviceAdapter(mv, access, className, name, desc, RUN, END) {
			@Override
			protected void pushEnterArgs() {
				loadThis();
			}

			@Override
			protected void pushExitArgs() {
				// threadEnd receives only the context that threadRun returned for this run.
				loadStat();
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList("java/lang/Thread"));
	}
}
