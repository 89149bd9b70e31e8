package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * java.net.Socket: connect(SocketAddress, int) becomes a socket step (TraceHttpc.startSocket,
 * endSocket) and getInputStream returns what TraceHttpc.getSocketInputStream makes of the stream.
 */
public class SocketASM extends IASM {
	static final String TARGET = "java/net/Socket";
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startSocket",
			"(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endSocket",
			"(Ljava/lang/Object;Ljava/lang/Throwable;)V");
	private static final HookAdviceAdapter.Call INPUT = new HookAdviceAdapter.Call(TRACE, "getSocketInputStream",
			"(Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (TARGET.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false)
					return mv;
				if ("connect".equals(name) && "(Ljava/net/SocketAddress;I)V".equals(mdesc)) {
					return new HookAdviceAdapter(mv, access, className, name, mdesc, START, END) {
						@Override
						protected void pushEnterArgs() {
							loadThis();
							loadArg(0);
							loadArg(1);
						}

						@Override
						protected void pushExitArgs() {
							loadStat();
							loadThrown();
						}
					};
				}
				if ("getInputStream".equals(name) && "()Ljava/io/InputStream;".equals(mdesc)) {
					return new HookAdviceAdapter(mv, access, className, name, mdesc, null, INPUT) {
						{
							exitOnThrow = false;
							exitReplacesReturn = true;
						}

						@Override
						protected void pushExitArgs() {
							loadReturn();
							loadThis();
						}
					};
				}
				return mv;
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(TARGET));
	}
}
