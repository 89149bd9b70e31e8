package valvadex.agent.asm.reactor;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Reactor service methods named by hook_service_reactor_patterns run as service transactions that
 * count their Reactor executions (TraceReactor.startService, TxTrace.endTx).
 */
public class ServiceReactorASM extends IASM {
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceReactor",
			"startService",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call("valvadex/agent/api/trace/TxTrace",
			"endTx", "(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	private HookPatterns patterns = new HookPatterns(ConfHook.hook_service_reactor_patterns);

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, final String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || name.startsWith("<")
						|| patterns.isMethod(className, name, desc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
					@Override
					protected void pushEnterArgs() {
						push(className.replace('/', '.') + "." + name);
						pushHookArgs();
					}

					@Override
					protected void pushExitArgs() {
						loadStat();
						loadReturn();
						loadThrown();
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
	}
}
