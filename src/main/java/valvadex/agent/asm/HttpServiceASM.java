package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * javax.servlet HttpServlet.service(ServletRequest, ServletResponse) runs as an HTTP transaction.
 */
public class HttpServiceASM extends IASM implements Opcodes {
	static final String TARGET = "javax/servlet/http/HttpServlet";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (ConfHook.hook_http_default_enabled == false || TARGET.equals(className) == false)
			return cv;
		return new HttpTxCV(cv, className, "service",
				"(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(TARGET));
	}
}

/**
 * Wraps one (request, response) method with TxTrace.startHttpTx and endHttpTx; the engine's
 * objects are handed over in the reflective Request and Response adapters.
 */
class HttpTxCV extends ClassVisitor implements Opcodes {
	private static final String TXTRACE = "valvadex/agent/api/trace/TxTrace";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TXTRACE, "startHttpTx",
			"(Lvalvadex/agent/api/trace/Request;Lvalvadex/agent/api/trace/Response;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TXTRACE, "endHttpTx",
			"(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Throwable;)Z");

	private final String className;
	private final String method;
	private final String methodDesc;

	HttpTxCV(ClassVisitor cv, String className, String method, String methodDesc) {
		super(IASM.API, cv);
		this.className = className;
		this.method = method;
		this.methodDesc = methodDesc;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || AsmUtil.hasCode(access) == false || method.equals(name) == false
				|| methodDesc.equals(desc) == false)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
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
}
