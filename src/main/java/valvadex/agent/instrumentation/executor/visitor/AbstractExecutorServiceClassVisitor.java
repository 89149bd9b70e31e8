/*
 * Sets up ExecutorClassVisitor for AbstractExecutorService: both Runnable submit overloads and
 * submit(Callable) are wrapped, while execute(Runnable), which is not listed, stays as it is.
 */
package valvadex.agent.instrumentation.executor.visitor;

import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Wraps the three submit methods of AbstractExecutorService.
 */
public class AbstractExecutorServiceClassVisitor extends ExecutorClassVisitor {

	public AbstractExecutorServiceClassVisitor(ClassVisitor cv, String className) {
		super(cv, new String[] { SUBMIT_RUNNABLE, SUBMIT_RUNNABLE_RESULT }, new String[] { SUBMIT_CALLABLE });
	}
}
