package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * javax.servlet HttpServlet.service(ServletRequest, ServletResponse) runs as an HTTP transaction
 * (TxTrace.startHttpTx, endHttpTx); sub-classes name another engine's (request, response) method.
 * The engine's objects are handed over in the reflective Request and Response adapters.
 */
public class HttpServiceASM extends IASM {
	private static final String TXTRACE = "valvadex/agent/api/trace/TxTrace";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TXTRACE, "startHttpTx",
			"(Lvalvadex/agent/api/trace/Request;Lvalvadex/agent/api/trace/Response;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TXTRACE, "endHttpTx",
			"(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Throwable;)Z");

	private final String target;
	private final String method;
	private final String methodDesc;

	public HttpServiceASM() {
		this("javax/servlet/http/HttpServlet", "service",
				"(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");
	}

	HttpServiceASM(String target, String method, String methodDesc) {
		this.target = target;
		this.method = method;
		this.methodDesc = methodDesc;
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (ConfHook.hook_http_default_enabled == false || target.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || method.equals(name) == false
						|| methodDesc.equals(mdesc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, mdesc, START, END) {
					@Override
					protected void pushEnterArgs() {
						wrap("valvadex/agent/api/trace/Request", 0);
						wrap("valvadex/agent/api/trace/Response", 1);
					}

					private void wrap(String type, int arg) {
						visitTypeInsn(NEW, type);
						visitInsn(DUP);
						loadArg(arg);
						visitMethodInsn(INVOKESPECIAL, type, "<init>", "(Ljava/lang/Object;)V", false);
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
		reserved.addClass(Collections.singleton(target));
	}
}
