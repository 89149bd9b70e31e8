package valvadex.agent.instrumentation.executor;

/**
 * Per-thread call depth for {@link java.util.concurrent.Executor} instrumentation.
 *
 * <p>See {@link ExecutorCallDepthMap} for how instances are kept.
 */
public class ExecutorCallDepth {
	/**
	 * Not synchronized; each instance is reached through a ThreadLocal, so one thread uses it.
	 */
	private int depth = 0;

	/**
	 * Returns the depth before the increment, so the outermost call sees 0.
	 */
	public int getAndIncrement() {
		return this.depth++;
	}

	public int decrementAndGet() {
		return --this.depth;
	}
}
