/*
 * Keeps track of live trace contexts in two places. One is a map shared by all threads and keyed
 * by txid, which the listing and lookup methods scan. The other is a thread-local slot that holds
 * the context the current thread works on. The start/end pairs set or clear both together,
 * register/unregister touch only the map, and attach, detach and endLocalThreading touch only the
 * thread slot, so an end call must pass the txid its start call stored.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongKeyMap;

public class TraceContextManager {
	/**
	 * Keyed by txid, with initial capacity 1007 and load factor 0.7; start, startBatch, startAsync
	 * and register add to it, and end, endBatch, endAsync and unregister remove from it.
	 */
	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>(1007, 0.7f);

	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	public static LongKeyLinkedMap<TraceContext> getContextList() {
		// Copies the live contexts into a new map and refreshes each one's currentElapsed along
		// the way; an exception while iterating ends the copy and returns what was gathered so
		// far.
		LongKeyLinkedMap<TraceContext> out = new LongKeyLinkedMap<TraceContext>();
		try {
			Enumeration<TraceContext> tr = entry.values();			
			while (tr.hasMoreElements()) {
				TraceContext ctx = tr.nextElement();
				if (ctx != null) {
					ctx.currentElapsed=ctx.getElapsedTime();
					out.put(ctx.txid, ctx);
				}
			}
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * Scans every context in turn for one whose thread id matches, and returns null when none
	 * matches or the scan fails.
	 */
	public static TraceContext findThread(long threadid) {
		try {
			Enumeration<TraceContext> en = entry.values();
			while (en.hasMoreElements()) {
				TraceContext ctx = en.nextElement();
				if (ctx == null)
					continue;
				if (ctx.thread.getId() == threadid)
					return ctx;
			}
		} catch (Throwable e) {
		}
		return null;
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static long getCurrentTraceId() {
		TraceContext ctx = local.get();
		// Returns 0 when the current thread has no bound context.
		return ctx == null ? 0 : ctx.txid;
	}

	public static TraceContext getCurrentAsyncContext() {
		return local.get();
	}

	// 더 이상 호출되지 않음
	private static void debug(TraceContext ctx) {
		MessageStep p = new MessageStep();
		p.start_time = ctx.getElapsedTime();
		p.hash = HashUtil.hash("AsyncCtx");
		DataTextAgent.MESSAGE.add(p.hash, "AsyncCtx");
		p.desc = ctx.thread.getId() + " " + ctx.thread.getName();
		ctx.profile.add(p);
	}

	public static void start(TraceContext ctx) {
		local.set(ctx);
		entry.put(ctx.txid, ctx);
	}

	public static void end(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void register(TraceContext ctx) {
		entry.put(ctx.txid, ctx);
	}

	public static void unregister(long txid) {
		entry.remove(txid);
	}

	public static void startBatch(TraceContext ctx) {
		// Assigns a generated txid when none was set, before the put, so a batch context is never
		// stored under 0.
		if (ctx.txid == 0)
			ctx.txid = KeyGen.next();
		local.set(ctx);
		entry.put(ctx.txid, ctx);
	}

	public static void endBatch(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static void startAsync(TraceContext ctx) {
		local.set(ctx);
		entry.put(ctx.txid, ctx);
	}

	/**
	 * Clears only the thread binding; the context stays in the shared map.
	 */
	public static void endLocalThreading(TraceContext ctx) {
		local.set(null);
	}

	public static void endAsync(long txid) {
		local.set(null);
		entry.remove(txid);
	}

	public static Step[] getTxProfile(int count) {
		TraceContext ctx = getLocalContext();
		if (ctx == null)
			return null;
		return ctx.profile.getLastSteps(count);
	}
	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}
	public static void detach(){
		local.set(null);
	}

	/**
	 * Any non-null value marks the thread as running async work; openAsync stores a marker value
	 * and closeAsync clears it.
	 */
	private static ThreadLocal<Object> acyncFlag = new ThreadLocal<>();

	public static boolean isAsyncRun() {
		return acyncFlag.get() != null;
	}

	public static void closeAsync() {
		acyncFlag.set(null);
	}

	public static void openAsync() {
		acyncFlag.set("");
	}

}
