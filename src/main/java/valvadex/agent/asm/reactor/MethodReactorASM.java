package valvadex.agent.asm.reactor;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Reactor operators: the subscribe(CoreSubscriber) of each Mono and Flux class of
 * reactor.core.publisher counts on the current transaction and, up to trace_reactor_count, is a
 * method step (TraceReactor.startOperator, endOperator).
 */
public class MethodReactorASM extends IASM {
	private static final String PACKAGE = "reactor/core/publisher/";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceReactor",
			"startOperator", "(Ljava/lang/String;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceReactor",
			"endOperator", "(Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (className.startsWith(PACKAGE + "Mono") == false && className.startsWith(PACKAGE + "Flux") == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || "subscribe".equals(name) == false
						|| "(Lreactor/core/CoreSubscriber;)V".equals(desc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
					@Override
					protected void pushEnterArgs() {
						push(className.substring(PACKAGE.length()) + ".subscribe");
					}

					@Override
					protected void pushExitArgs() {
						loadStat();
						loadThrown();
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
	}
}
