package valvadex.agent.instrumentation.executor.visitor;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Wraps ForkJoinPool's execute(Runnable) and its Runnable and Callable submit methods; the
 * ForkJoinTask overloads are left alone.
 */
public class ForkJoinPoolClassVisitor extends ExecutorClassVisitor {

	public ForkJoinPoolClassVisitor(ClassVisitor cv) {
		// ForkJoinPool's submit methods return ForkJoinTask, so the Future-returning SUBMIT_* keys
		// would not match them.
		super(cv,
				new String[] { EXECUTE, "submit(Ljava/lang/Runnable;)Ljava/util/concurrent/ForkJoinTask;",
						"submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/ForkJoinTask;" },
				new String[] { "submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/ForkJoinTask;" });
	}
}
