package valvadex.agent.asm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The get-connection methods of the pools named by hook_connection_pool_patterns, less the names
 * in dbpool_ignore_method, are timed as DB connection openings and feed the pool figures
 * (TracePool.start, end).
 */
public class ConnectionPoolASM extends IASM {
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call("valvadex/agent/trace/TracePool",
			"start", "()Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call("valvadex/agent/trace/TracePool",
			"end", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	private HookPatterns patterns = new HookPatterns(ConfHook.hook_connection_pool_patterns);
	private Set<String> ignore = new HashSet<String>(
			Arrays.asList(Configure.getInstance().dbpool_ignore_method.getArray()));

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || name.startsWith("<") || ignore.contains(name)
						|| patterns.isMethod(className, name, desc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
					@Override
					protected void pushExitArgs() {
						loadStat();
						push(className.replace('/', '.'));
						loadThisOrNull();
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
