package valvadex.agent.asm.logsink;

import valvadex.agent.asm.PatternASM;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Hooks a logger's methods: at the entry the event goes to a TraceLogSink start call, whose mark
 * TraceLogSink.end takes back at the exit.
 */
abstract class LogSinkASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceLogSink";
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "end", "(Ljava/lang/Object;)V");
	/** TraceLogSink.start(category, level, message). */
	static final String START = "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private final HookAdviceAdapter.Call start;

	LogSinkASM(String[] targets, String startName, String startDesc) {
		super(targets);
		// The start call always belongs to TraceLogSink; sub-classes choose only its name and
		// descriptor.
		this.start = new HookAdviceAdapter.Call(TRACE, startName, startDesc);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, final String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, start, END) {
			@Override
			protected void pushEnterArgs() {
				// methodDesc is the hooked method's descriptor, which lets the Log4j sub-class
				// tell logMessage from log.
				pushEvent(this, className, methodDesc);
			}

			@Override
			protected void pushExitArgs() {
				// end gets back the value the start call returned.
				loadStat();
			}
		};
	}

	/** Pushes the arguments of the start call inside the hooked method. */
	abstract void pushEvent(GeneratorAdapter g, String className, String desc);
}
