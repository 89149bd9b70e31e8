/*
 * Two methods of java.net.Socket are woven differently, chosen by name in weave. connect is
 * bracketed by startSocket and endSocket. The stream that getInputStream returns is passed through
 * getSocketInputStream and replaced by that call's result. reserved claims java/net/Socket.
 */
package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * java.net.Socket: connect(SocketAddress, int) becomes a socket step (TraceHttpc.startSocket,
 * endSocket) and getInputStream returns what TraceHttpc.getSocketInputStream makes of the stream.
 */
public class SocketASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startSocket",
			"(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endSocket",
			"(Ljava/lang/Object;Ljava/lang/Throwable;)V");
	private static final HookAdviceAdapter.Call INPUT = new HookAdviceAdapter.Call(TRACE, "getSocketInputStream",
			"(Ljava/io/InputStream;Ljava/net/Socket;)Ljava/io/InputStream;");

	public SocketASM() {
		super(new String[] { "java.net.Socket.connect(Ljava/net/SocketAddress;I)V",
				"java.net.Socket.getInputStream()Ljava/io/InputStream;" });
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		// Only the two constructor patterns are matched, so any name other than connect is
		// getInputStream.
		if ("connect".equals(name)) {
			return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
				@Override
				protected void pushEnterArgs() {
					// startSocket gets the socket itself, the SocketAddress (argument 0) and the
					// int timeout (argument 1).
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
		return new HookAdviceAdapter(mv, access, className, name, desc, null, INPUT) {
			{
				// No call is made when getInputStream throws; on a normal return, the stream on
				// the stack is replaced by what getSocketInputStream returns.
				exitOnThrow = false;
				exitReplacesReturn = true;
			}

			@Override
			protected void pushExitArgs() {
				// The order follows the descriptor: the original stream first, then the socket.
				loadReturn();
				loadThis();
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton("java/net/Socket"));
	}
}
