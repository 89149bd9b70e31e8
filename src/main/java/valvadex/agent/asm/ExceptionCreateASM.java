package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The constructors of the Throwable classes named by hook_exception_create_patterns (class part;
 * the method part may be '*' or "<init>") record the exception's creation on the current
 * transaction (TraceException.created, under the trace_create_exception_* settings).
 */
public class ExceptionCreateASM extends PatternASM {
	private static final HookAdviceAdapter.Call CREATED = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceException", "created", "(Ljava/lang/Throwable;Ljava/lang/String;)V");

	public ExceptionCreateASM() {
		super(ConfHook.hook_exception_create_patterns);
		initToo = true;
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (patterns.isClass(className) == false || AsmUtil.isA(desc, "java/lang/Throwable") == false)
			return cv;
		return super.transform(cv, className, desc);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, final String className, String name, String desc) {
		if ("<init>".equals(name) == false)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, null, CREATED) {
			private boolean entered;

			{
				exitOnThrow = false;
			}

			/** A constructor handing over to this(...) leaves the record to that one. */
			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
				if (entered == false && opcode == INVOKESPECIAL && "<init>".equals(name) && className.equals(owner))
					exitOnReturn = false;
				super.visitMethodInsn(opcode, owner, name, desc, itf);
			}

			@Override
			protected void onMethodEnter() {
				entered = true;
				super.onMethodEnter();
			}

			@Override
			protected void pushExitArgs() {
				loadThis();
				push(className.replace('/', '.'));
			}
		};
	}
}
