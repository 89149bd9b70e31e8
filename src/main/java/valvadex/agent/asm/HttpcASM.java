package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * HttpURLConnection implementations (the JDK's sun.net.www.protocol.http one, WebLogic's, ...)
 * trace getInputStream, where the request is sent and the response read, as an outbound call.
 */
public class HttpcASM extends IASM {
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startHttpc",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endHttpc",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if ("java/net/HttpURLConnection".equals(desc.superName) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || "getInputStream".equals(name) == false
						|| "()Ljava/io/InputStream;".equals(mdesc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, mdesc, START, END) {
					@Override
					protected void pushEnterArgs() {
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
		// targets are found by their super class, not by name
	}
}
