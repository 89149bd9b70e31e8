package valvadex.agent.trace;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.instrumentation.executor.advice.ExecutorContext;
import valvadex.util.KeyGen;

/**
 * Called by the code ThreadStartASM, CompletableFutureASM and AsyncWrapSubTxASM weave: work handed
 * to another thread runs inside the transaction that handed it over.
 */
public class TraceAsync {

	/**
	 * Weak keys, so a thread that is started but never run is not held here.
	 */
	private static Map<Object, TraceContext> started = Collections
			.synchronizedMap(new WeakHashMap<Object, TraceContext>());

	/** Thread.start: the thread will run as a child of the caller's transaction. */
	public static void threadStart(Object thread) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			started.put(thread, ctx);
	}

	/**
	 * Thread.run, or the run() of a sub-class, on the new thread: the parent, taken once, so an
	 * overriding run() calling super.run() starts one child.
	 */
	public static TraceContext threadRun(Object thread) {
		TraceContext pctx = started.remove(thread);
		if (pctx != null)
			TxTrace.startChild(pctx, "[Thread] " + Thread.currentThread().getName());
		return pctx;
	}

	public static void threadEnd(TraceContext pctx) {
		if (pctx != null)
			TxTrace.endChild(pctx);
	}

	/*
	 * The wrap methods keep the caller's transaction in the returned value. With a task name the
	 * work runs as a background transaction of the caller's (TxTraceBackground.startTxForExecutor,
	 * as executor tasks do); without, as a sub-transaction (TxTrace.startBranch) merged into it.
	 * Outside a transaction the value is returned as it is.
	 */

	/** CompletableFuture's work follows trace_executor_enabled, as executor tasks do. */
	private static boolean skip(Object v, String task) {
		// A Link is not wrapped again, so one hand-over makes one child. A task also needs
		// trace_executor_enabled.
		return v == null || v instanceof Link || TraceContextManager.getLocalContext() == null
				|| (task != null && ConfTrace.trace_executor_enabled == false);
	}

	public static Supplier wrapSupplier(Supplier v, String task) {
		if (skip(v, task))
			return v;
		return new SupplierLink(v, task);
	}

	public static Runnable wrapRunnable(Runnable v, String task) {
		if (skip(v, task))
			return v;
		return new RunnableLink(v, task);
	}

	public static Consumer wrapConsumer(Consumer v, String task) {
		if (skip(v, task))
			return v;
		return new ConsumerLink(v, task);
	}

	public static Function wrapFunction(Function v, String task) {
		if (skip(v, task))
			return v;
		return new FunctionLink(v, task);
	}

	public static Future wrapFuture(Future v, String task) {
		if (skip(v, task))
			return v;
		return new FutureLink(v, task);
	}

	static class Link {
		/**
		 * Runs on the wrapping thread before the constructor body, so parent is the caller's
		 * transaction. It is never null here, because skip checked it on this thread.
		 */
		final TraceContext parent = TraceContextManager.getLocalContext();
		final ExecutorContext exec;

		Link(String task) {
			if (task == null) {
				exec = null;
				return;
			}
			// A background transaction of the caller needs an mtid on the caller, so one is made
			// when the caller has none.
			if (parent.mtid == 0) {
				parent.mtid = KeyGen.next();
				parent.mtid_build_checked = true;
			}
			exec = new ExecutorContext(parent);
			exec.initChildTransaction(task);
		}

		/** Returns what end needs, or null when nothing was started. */
		Object begin() {
			TraceContext prev = TraceContextManager.getLocalContext();
			if (exec != null) {
				// A thread already in a transaction (the caller's own, or one an executor carried)
				// keeps it.
				if (prev != null || exec.activateContext() == null)
					return null;
				return exec;
			}
			TraceContext ctx = TxTrace.startBranch(parent);
			// prev is kept so that end can give the thread back whatever context it had. Null
			// means nothing was started, and end then does nothing.
			return ctx == null ? null : new TraceContext[] { ctx, prev };
		}

		void end(Object state, Throwable err) {
			if (state == null)
				return;
			// An identity test: state is exec only for a background transaction, and otherwise it
			// is the pair returned from startBranch.
			if (state == exec) {
				exec.deactivateContext(err);
				return;
			}
			TraceContext[] c = (TraceContext[]) state;
			TxTrace.endBranch(parent, c[0]);
			// The thread gets back the context it had before the branch, or none.
			if (c[1] != null)
				TraceContextManager.attach(c[1]);
			else
				TraceContextManager.detach();
		}
	}

	static class SupplierLink extends Link implements Supplier {
		private final Supplier v;

		SupplierLink(Supplier v, String task) {
			super(task);
			this.v = v;
		}

		public Object get() {
			Object st = begin();
			Throwable err = null;
			try {
				return v.get();
			} catch (Throwable t) {
				err = t;
				// Rethrown as it is; err lets end close the transaction with the failure.
				throw t;
			} finally {
				end(st, err);
			}
		}
	}

	static class RunnableLink extends Link implements Runnable {
		private final Runnable v;

		RunnableLink(Runnable v, String task) {
			super(task);
			this.v = v;
		}

		public void run() {
			Object st = begin();
			Throwable err = null;
			try {
				v.run();
			} catch (Throwable t) {
				err = t;
				throw t;
			} finally {
				end(st, err);
			}
		}
	}

	static class ConsumerLink extends Link implements Consumer {
		private final Consumer v;

		ConsumerLink(Consumer v, String task) {
			super(task);
			this.v = v;
		}

		public void accept(Object o) {
			Object st = begin();
			Throwable err = null;
			try {
				v.accept(o);
			} catch (Throwable t) {
				err = t;
				throw t;
			} finally {
				end(st, err);
			}
		}
	}

	static class FunctionLink extends Link implements Function {
		private final Function v;

		FunctionLink(Function v, String task) {
			super(task);
			this.v = v;
		}

		public Object apply(Object o) {
			Object st = begin();
			Throwable err = null;
			try {
				return v.apply(o);
			} catch (Throwable t) {
				err = t;
				throw t;
			} finally {
				end(st, err);
			}
		}
	}

	/** The wait for the result (get) runs in the caller's transaction; the rest is passed on. */
	static class FutureLink extends Link implements Future {
		private final Future v;

		FutureLink(Future v, String task) {
			super(task);
			this.v = v;
		}

		public Object get() throws InterruptedException, ExecutionException {
			Object st = begin();
			Throwable err = null;
			try {
				return v.get();
			} catch (Throwable t) {
				err = t;
				throw t;
			} finally {
				end(st, err);
			}
		}

		public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			Object st = begin();
			Throwable err = null;
			try {
				return v.get(timeout, unit);
			} catch (Throwable t) {
				err = t;
				throw t;
			} finally {
				end(st, err);
			}
		}

		/**
		 * Cancel and the state queries start nothing in any transaction.
		 */
		public boolean cancel(boolean mayInterruptIfRunning) {
			return v.cancel(mayInterruptIfRunning);
		}

		public boolean isCancelled() {
			return v.isCancelled();
		}

		public boolean isDone() {
			return v.isDone();
		}
	}
}
