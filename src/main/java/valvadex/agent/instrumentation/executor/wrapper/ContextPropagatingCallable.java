/*
 * Runs the wrapped Callable inside the child trace context carried by ExecutorContext, then
 * reattaches whatever context the running thread had before.
 */
package valvadex.agent.instrumentation.executor.wrapper;

import java.util.concurrent.Callable;

import valvadex.agent.instrumentation.executor.advice.ExecutorContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * The Callable form of ContextPropagatingRunnable.
 */
public class ContextPropagatingCallable<V> implements Callable<V> {
	private final Callable<V> delegate;
	private final ExecutorContext ctx;

	public ContextPropagatingCallable(Callable<V> delegate, ExecutorContext ctx) {
		this.delegate = delegate;
		this.ctx = ctx;
	}

	public V call() throws Exception {
		TraceContext prev = TraceContextManager.getLocalContext();
		TraceContext child = ctx.activateContext();
		Throwable err = null;
		try {
			return delegate.call();
		} catch (Exception e) {
			// Both catch blocks only record the failure for deactivateContext and rethrow it
			// unchanged.
			err = e;
			throw e;
		} catch (Error e) {
			err = e;
			throw e;
		} finally {
			// A null child means this call activated nothing, so it ends nothing.
			if (child != null) {
				ctx.deactivateContext(err);
			}
			TraceContextManager.attach(prev);
		}
	}
}
