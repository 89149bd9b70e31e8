package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.executor.adapter.ExecuteMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitCallableMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitMethodAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps execute(Runnable) and, where the class declares them, the three submit methods of an
 * executor (ThreadPoolExecutor, the Executors delegates, the per-task executor).
 */
public class ExecutorClassVisitor extends ClassVisitor implements Opcodes {
	static final String EXECUTE = "execute(Ljava/lang/Runnable;)V";
	static final String SUBMIT_RUNNABLE = "submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;";
	static final String SUBMIT_RUNNABLE_RESULT = "submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;";
	static final String SUBMIT_CALLABLE = "submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;";

	private final String className;

	public ExecutorClassVisitor(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		String key = name + desc;
		if (EXECUTE.equals(key) || SUBMIT_RUNNABLE.equals(key) || SUBMIT_RUNNABLE_RESULT.equals(key))
			return runnable(access, desc, mv, className);
		if (SUBMIT_CALLABLE.equals(key))
			return callable(access, desc, mv, className);
		return mv;
	}

	/**
	 * Only instance methods with code: the advice needs the executor, and abstract, native and
	 * bridge methods are left as they are.
	 */
	static boolean adaptable(int access, MethodVisitor mv) {
		return mv != null && (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) == 0;
	}

	/** A method whose first parameter is the Runnable task. */
	static MethodVisitor runnable(int access, String desc, MethodVisitor mv, String owner) {
		if (adaptable(access, mv) == false)
			return mv;
		if (desc.endsWith(")V"))
			return new ExecuteMethodAdapter(access, desc, mv, owner, false);
		return new SubmitMethodAdapter(access, desc, mv, owner, false);
	}

	/** A method whose first parameter is the Callable task. */
	static MethodVisitor callable(int access, String desc, MethodVisitor mv, String owner) {
		if (adaptable(access, mv) == false)
			return mv;
		return new SubmitCallableMethodAdapter(access, desc, mv, owner, false);
	}
}
