package valvadex.agent.asm.logsink;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Hooks a logger's methods: at the entry the event goes to a TraceLogSink start call, whose mark
 * TraceLogSink.end takes back at the exit.
 */
abstract class LogSinkCV extends ClassVisitor {
	static final String TRACE = "valvadex/agent/trace/TraceLogSink";
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "end", "(Ljava/lang/Object;)V");

	final String className;
	private final HookAdviceAdapter.Call start;

	LogSinkCV(ClassVisitor cv, String className, String startName, String startDesc) {
		super(IASM.API, cv);
		this.className = className;
		this.start = new HookAdviceAdapter.Call(TRACE, startName, startDesc);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || AsmUtil.hasCode(access) == false || isHooked(name, desc) == false)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, start, END) {
			@Override
			protected void pushEnterArgs() {
				pushEvent(this, methodDesc);
			}

			@Override
			protected void pushExitArgs() {
				loadStat();
			}
		};
	}

	abstract boolean isHooked(String name, String desc);

	/** Pushes the arguments of the start call inside the hooked method. */
	abstract void pushEvent(GeneratorAdapter g, String desc);
}
