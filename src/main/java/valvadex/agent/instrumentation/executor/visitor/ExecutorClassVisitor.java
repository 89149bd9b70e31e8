package valvadex.agent.instrumentation.executor.visitor;

import java.util.Arrays;
import java.util.List;

import valvadex.agent.asm.IASM;
import valvadex.agent.instrumentation.executor.adapter.ExecuteMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitCallableMethodAdapter;
import valvadex.agent.instrumentation.executor.adapter.SubmitMethodAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps execute(Runnable) and, where the class declares them, the three submit methods of an
 * executor (ThreadPoolExecutor, the Executors delegates, the per-task executor). Sub-classes name
 * other methods whose first parameter is the Runnable or the Callable task.
 */
public class ExecutorClassVisitor extends ClassVisitor implements Opcodes {
	/**
	 * Keys are name plus descriptor and must equal name + desc exactly, return type included.
	 */
	static final String EXECUTE = "execute(Ljava/lang/Runnable;)V";
	static final String SUBMIT_RUNNABLE = "submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;";
	static final String SUBMIT_RUNNABLE_RESULT = "submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;";
	static final String SUBMIT_CALLABLE = "submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;";

	private final List<String> runnables;
	private final List<String> callables;
	private String className;

	public ExecutorClassVisitor(ClassVisitor cv, String className) {
		this(cv, new String[] { EXECUTE, SUBMIT_RUNNABLE, SUBMIT_RUNNABLE_RESULT }, new String[] { SUBMIT_CALLABLE });
	}

	/**
	 * A runnable key whose descriptor returns void gets the execute adapter; the others get the
	 * submit adapter. Callable keys get the Callable one.
	 */
	ExecutorClassVisitor(ClassVisitor cv, String[] runnables, String[] callables) {
		super(IASM.API, cv);
		this.runnables = Arrays.asList(runnables);
		this.callables = Arrays.asList(callables);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// Kept so each adapter gets the internal name of the class being visited.
		this.className = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only instance methods with code: the advice needs the executor, and abstract, native and
		// bridge methods are left as they are.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0)
			return mv;
		// An exact match means an overload with another return type is only wrapped when listed by
		// its own key.
		String key = name + desc;
		if (runnables.contains(key)) {
			// Only void methods such as execute take ExecuteMethodAdapter. schedule returns a
			// ScheduledFuture, so it takes the submit adapter.
			if (desc.endsWith(")V"))
				return new ExecuteMethodAdapter(access, desc, mv, className, false);
			return new SubmitMethodAdapter(access, desc, mv, className, false);
		}
		if (callables.contains(key))
			return new SubmitCallableMethodAdapter(access, desc, mv, className, false);
		return mv;
	}
}
