/*
 * Wraps one exact method, given as class, name and descriptor. TxTrace.startHttpTx runs on entry
 * with the first two arguments wrapped in the agent's Request and Response types.
 * TxTrace.endHttpTx runs on exit with the context that start returned and any throwable. The
 * no-arg constructor targets javax.servlet, while sub-classes pass another class and method whose
 * first two arguments are the request and the response.
 */
package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * javax.servlet HttpServlet.service(ServletRequest, ServletResponse) runs as an HTTP transaction
 * (TxTrace.startHttpTx, endHttpTx); sub-classes name another engine's (request, response) method.
 * The engine's objects are handed over in the reflective Request and Response adapters.
 */
public class HttpServiceASM extends PatternASM {
	private static final String TXTRACE = "valvadex/agent/api/trace/TxTrace";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TXTRACE, "startHttpTx",
			"(Lvalvadex/agent/api/trace/Request;Lvalvadex/agent/api/trace/Response;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TXTRACE, "endHttpTx",
			"(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Throwable;)Z");

	private final String target;

	public HttpServiceASM() {
		this("javax/servlet/http/HttpServlet", "service",
				"(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V");
	}

	HttpServiceASM(String target, String method, String methodDesc) {
		// The pattern is the dotted class, the method name and the descriptor, e.g.
		// javax.servlet.http.HttpServlet.service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V.
		super(new String[] { target.replace('/', '.') + "." + method + methodDesc });
		this.target = target;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// The flag is read on each transform call, when a class is being loaded, so the whole hook
		// is skipped while it is off.
		if (ConfHook.hook_http_default_enabled == false)
			return cv;
		return super.transform(cv, className, desc);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushEnterArgs() {
				// The Request is built first so that the two wrappers sit on the stack in START's
				// argument order.
				wrap("valvadex/agent/api/trace/Request", 0);
				wrap("valvadex/agent/api/trace/Response", 1);
			}

			// Emits new type(arg) inline: NEW, then DUP so that one reference survives the
			// constructor call, then the argument, then INVOKESPECIAL <init>(Object). This leaves
			// the wrapper on the stack.
			private void wrap(String type, int arg) {
				visitTypeInsn(NEW, type);
				visitInsn(DUP);
				loadArg(arg);
				visitMethodInsn(INVOKESPECIAL, type, "<init>", "(Ljava/lang/Object;)V", false);
			}

			@Override
			protected void pushExitArgs() {
				// endHttpTx takes the TraceContext first, so the value from loadStat comes before
				// the throwable.
				loadStat();
				loadThrown();
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(target));
	}
}
