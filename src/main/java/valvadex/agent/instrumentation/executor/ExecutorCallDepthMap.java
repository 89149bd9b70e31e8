package valvadex.agent.instrumentation.executor;

/**
 * Per-thread {@link ExecutorCallDepth} for {@link java.util.concurrent.Executor} instrumentation.
 *
 * <p>A {@link ClassValue} of {@link ThreadLocal} keyed by the executor's class, so each executor
 * class has its own counter on each thread.
 */
public class ExecutorCallDepthMap {
	/**
	 * ClassValue keeps one ThreadLocal per executor class, and each ThreadLocal makes a fresh
	 * counter per thread on first use.
	 */
	private static final ClassValue<ThreadLocal<ExecutorCallDepth>> TLS =
			new ClassValue<ThreadLocal<ExecutorCallDepth>>() {
				@Override
				protected ThreadLocal<ExecutorCallDepth> computeValue(Class<?> executorClass) {
					return new ThreadLocalDepth();
				}
			};

	/**
	 * Never returns null; the first call for a class on a thread creates a counter at depth 0.
	 */
	public static ExecutorCallDepth forClass(Class<?> executorClass) {
		return TLS.get(executorClass).get();
	}

	private ExecutorCallDepthMap() {}

	private static final class ThreadLocalDepth extends ThreadLocal<ExecutorCallDepth> {
		@Override
		protected ExecutorCallDepth initialValue() {
			return new ExecutorCallDepth();
		}
	}
}
