/*
 * Wraps getInputStream() returning InputStream in classes whose direct superclass is
 * HttpURLConnection. TraceHttpc.startHttpc runs on entry with the values pushHookArgs supplies.
 * TraceHttpc.endHttpc runs on exit with start's result, the returned stream and any throwable.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * HttpURLConnection implementations (the JDK's sun.net.www.protocol.http one, WebLogic's, ...)
 * trace getInputStream, where the request is sent and the response read, as an outbound call.
 */
public class HttpcASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startHttpc",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endHttpc",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public HttpcASM() {
		// The '*' matches any class; transform narrows it to HttpURLConnection sub-classes.
		super(new String[] { "*.getInputStream()Ljava/io/InputStream;" });
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// Only direct sub-classes pass this check. A class extending a sub-class of
		// HttpURLConnection has a different superName and is not woven.
		if ("java/net/HttpURLConnection".equals(desc.superName) == false)
			return cv;
		return super.transform(cv, className, desc);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushEnterArgs() {
				// This must leave three Strings, an Object and an Object array on the stack, as
				// START's descriptor requires.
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
}
