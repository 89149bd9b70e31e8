package valvadex.agent.instrumentation.executor.wrapper;

import valvadex.agent.instrumentation.executor.advice.ExecutorContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Runs the task in the child transaction made at submit time, then gives the worker thread back
 * the context it had, which matters when the task runs on the submitting thread itself.
 */
public class ContextPropagatingRunnable implements Runnable {
	private final Runnable delegate;
	private final ExecutorContext ctx;

	public ContextPropagatingRunnable(Runnable delegate, ExecutorContext ctx) {
		this.delegate = delegate;
		this.ctx = ctx;
	}

	public void run() {
		TraceContext prev = TraceContextManager.getLocalContext();
		// null when already activated, e.g. the reruns of a periodic task
		TraceContext child = ctx.activateContext();
		Throwable err = null;
		try {
			delegate.run();
		} catch (RuntimeException e) {
			err = e;
			throw e;
		} catch (Error e) {
			err = e;
			throw e;
		} finally {
			// Only the run that activated the child ends it.
			if (child != null) {
				ctx.deactivateContext(err);
			}
			// The previous context is put back in every outcome.
			TraceContextManager.attach(prev);
		}
	}
}
