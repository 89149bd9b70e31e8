/*
 * Checks that work handed off by woven code runs in the caller's transaction. This covers
 * Thread.start on FakeThread, the runnable returned by runAsync, and the Async methods matched by
 * the runnable and supplier patterns. Woven loads FakeThread and Async renamed into app/, and each
 * task stores the context it finds in seen on whatever thread runs it.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.function.Supplier;

import org.junit.Test;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class AsyncASMTest {
	/**
	 * Written by the thread that runs a task and read after that task is done.
	 */
	public static TraceContext seen;

	static class Seer implements Runnable, Supplier<Object> {
		public void run() {
			seen = TraceContextManager.getLocalContext();
		}

		public Object get() {
			run();
			return null;
		}
	}

	@Test
	public void handedWorkRunsInTheCallersTransaction() throws Exception {
		ConfHook.hook_thread_start_enabled = true;
		ConfHook.hook_async_runnable_patterns = new String[] { "app.Async.give" };
		ConfHook.hook_async_supplier_patterns = new String[] { "app.Async.make" };
		ConfHook._has_async_runnable = ConfHook._has_async_supplier = true;
		ConfHook.hook_async_supplier_point = -1;
		Object thread = Woven.load("java/lang/Thread", new Class<?>[] { FakeThread.class }, "app/FakeThread");
		Object cf = Woven.load("java/util/concurrent/CompletableFuture", new Class<?>[] { Async.class }, "app/Async");
		Object async = Woven.load(null, new Class<?>[] { Async.class }, "app/Async");
		Seer s = new Seer();
		// Outside any transaction, make gives back the very supplier it was given.
		assertSame(s, Woven.call(async, "make", s));
		TraceContext ctx = Woven.begin();
		try {
			Woven.call(thread, "start");
			// The child thread sees txid 7 from the transaction Woven.begin opened, and the caller
			// records a method step named after the thread.
			assertEquals(7, seen.txid);
			assertEquals(HashUtil.hash("[Thread] child"), ((MethodStepX) ctx.profile.getSteps()[0]).hash);

			Woven.onThread((Runnable) Woven.call(cf, "runAsync", s));
			// runAsync work runs as a sub-transaction whose mcaller is the caller's txid, named
			// "caller's service : CompletableFuture.runAsync".
			assertEquals(7, seen.mcaller_txid);
			assertEquals("/test : CompletableFuture.runAsync", seen.service_name);

			// sub-transactions, except on the caller's thread
			Woven.onThread((Runnable) Woven.call(async, "give", s));
			// The txid matches the caller's, yet the context is a separate object.
			assertEquals(7, seen.txid);
			assertNotSame(ctx, seen);
			final Supplier<?> w = (Supplier<?>) Woven.call(async, "make", s);
			w.get();
			// Run on the caller's own thread, the wrapped supplier sees the caller's context
			// itself.
			assertSame(ctx, seen);
			Woven.onThread(new Runnable() {
				public void run() {
					w.get();
				}
			});
			assertEquals(7, seen.txid);
			assertNotSame(ctx, seen);
		} finally {
			TraceContextManager.detach();
		}
	}
}

/**
 * start joins the child thread, so seen is already set when start returns.
 */
class FakeThread implements Runnable {
	public void start() throws Exception {
		Thread t = new Thread(this, "child");
		t.start();
		t.join();
	}

	public void run() {
		AsyncASMTest.seen = TraceContextManager.getLocalContext();
	}
}

/**
 * Each method returns its argument unchanged, so any wrapping the caller sees comes from weaving.
 */
class Async {
	public Runnable runAsync(Runnable r) {
		return r;
	}

	public Runnable give(Runnable r) {
		return r;
	}

	public Supplier<?> make(Supplier<?> s) {
		return s;
	}
}
