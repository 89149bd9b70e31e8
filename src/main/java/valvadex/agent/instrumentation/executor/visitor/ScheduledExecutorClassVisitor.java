/*
 * Sets up ExecutorClassVisitor with a scheduled executor's method descriptors, the Runnable-taking
 * ones in the first list and the Callable-taking ones in the second.
 */
package valvadex.agent.instrumentation.executor.visitor;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Wraps schedule, scheduleAtFixedRate and scheduleWithFixedDelay, plus execute and submit, of a
 * scheduled executor.
 */
public class ScheduledExecutorClassVisitor extends ExecutorClassVisitor {

	public ScheduledExecutorClassVisitor(ClassVisitor cv) {
		// Only execute ends in )V, so it alone gets ExecuteMethodAdapter; the Runnable schedule
		// methods return a ScheduledFuture and get SubmitMethodAdapter.
		super(cv,
				new String[] {
						"schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						"scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						"scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						EXECUTE, SUBMIT_RUNNABLE, SUBMIT_RUNNABLE_RESULT },
				new String[] {
						"schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
						SUBMIT_CALLABLE });
	}
}
