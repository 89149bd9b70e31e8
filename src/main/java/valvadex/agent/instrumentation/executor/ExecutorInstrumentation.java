/*
 * Picks out the JDK executor classes to be rewritten and wraps the class visitor for each one with
 * a matching visitor. reserved hands the fixed name set to the agent, and transform dispatches on
 * the exact internal class name. transform returns the untouched visitor for names outside the
 * set, and for scheduled and fork-join pools whose config flags are off.
 */
package valvadex.agent.instrumentation.executor;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.executor.visitor.AbstractExecutorServiceClassVisitor;
import valvadex.agent.instrumentation.executor.visitor.ExecutorClassVisitor;
import valvadex.agent.instrumentation.executor.visitor.ForkJoinPoolClassVisitor;
import valvadex.agent.instrumentation.executor.visitor.ScheduledExecutorClassVisitor;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public class ExecutorInstrumentation extends IASM implements Opcodes {

	/**
	 * Holds JVM internal names, with slashes and '$' for nested classes, in the form transform
	 * receives them; filled once in the static block.
	 */
	private static final HashSet<String> TARGET_CLASSES = new HashSet<String>();

	static {
		TARGET_CLASSES.add("java/util/concurrent/AbstractExecutorService");
		TARGET_CLASSES.add("java/util/concurrent/ThreadPoolExecutor");
		TARGET_CLASSES.add("java/util/concurrent/ScheduledThreadPoolExecutor");
		TARGET_CLASSES.add("java/util/concurrent/ForkJoinPool");
		TARGET_CLASSES.add("java/util/concurrent/Executors$DelegatedExecutorService");
		TARGET_CLASSES.add("java/util/concurrent/Executors$FinalizableDelegatedExecutorService");
		TARGET_CLASSES.add("java/util/concurrent/Executors$DelegatedScheduledExecutorService");

		// Java 21+
		if (SystemUtil.getMajorVersion() >= V21) {
			// These two names are added only when SystemUtil reports a major version at or above
			// V21, so older runtimes neither reserve nor transform them.
			TARGET_CLASSES.add("java/util/concurrent/ThreadPerTaskExecutor");
			TARGET_CLASSES.add("java/util/concurrent/Executors$ThreadPerTaskExecutor");
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// The whole set is reserved, including the scheduled and fork-join pools, even though
		// transform may still leave them unchanged.
		classSet.addClass(TARGET_CLASSES);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Matching is by exact name, so subclasses of these executors are not picked up here.
		if (!isTargetClass(className)) {
			return cv;
		}

		if (ConfInstrumentation.debug_instrumentation_executor_enabled) {
			Logger.println("Executor", "transforming: " + className);
		}

		// AbstractExecutorService -> AbstractExecutorServiceClassVisitor
		if ("java/util/concurrent/AbstractExecutorService".equals(className)) {
			return new AbstractExecutorServiceClassVisitor(cv, className);
		}

		// ThreadPoolExecutor -> ExecutorClassVisitor
		if ("java/util/concurrent/ThreadPoolExecutor".equals(className)) {
			// ThreadPoolExecutor, the delegating wrappers and the thread-per-task executors all
			// share ExecutorClassVisitor, which is given the class name.
			return new ExecutorClassVisitor(cv, className);
		}

		// DelegatedExecutorService + FinalizableDelegatedExecutorService
		if ("java/util/concurrent/Executors$DelegatedExecutorService".equals(className)
				|| "java/util/concurrent/Executors$FinalizableDelegatedExecutorService".equals(className)) {
			return new ExecutorClassVisitor(cv, className);
		}

		// ThreadPerTaskExecutor (Java 21+)
		if ("java/util/concurrent/ThreadPerTaskExecutor".equals(className)
				|| "java/util/concurrent/Executors$ThreadPerTaskExecutor".equals(className)) {
			return new ExecutorClassVisitor(cv, className);
		}

		// ScheduledThreadPoolExecutor / DelegatedScheduledExecutorService
		if (("java/util/concurrent/ScheduledThreadPoolExecutor".equals(className)
				|| "java/util/concurrent/Executors$DelegatedScheduledExecutorService".equals(className))
				&& ConfInstrumentation.instrumentation_executor_scheduled_enabled) {
			// Scheduled pools are rewritten only while instrumentation_executor_scheduled_enabled
			// is on; otherwise they fall through to the final return.
			return new ScheduledExecutorClassVisitor(cv);
		}

		// ForkJoinPool
		if ("java/util/concurrent/ForkJoinPool".equals(className)
				&& ConfInstrumentation.instrumentation_executor_forkjoin_enabled) {
			return new ForkJoinPoolClassVisitor(cv);
		}

		// Reached for the scheduled and fork-join names when their flags are off, which leaves
		// those classes as they are.
		return cv;
	}

	private boolean isTargetClass(String className) {
		return TARGET_CLASSES.contains(className);
	}
}
