/*
 * Both add paths derive the error id, count it and maybe snapshot it through one private add. The
 * count table and the snapped set are guarded by the same lock and are swapped together by take,
 * so snapshots start afresh each period. send turns the taken table into three parallel arrays of
 * one StatErrorPack.
 */
package valvadex.agent.stat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * Counts errors per (error id, service) for the current statistics period. The error id stands
 * for the exception class and message; its first occurrence in a period also sends a snapshot
 * with the stack, so the server can resolve the id.
 */
public class StatError extends StatTable<StatError.Key, int[]> {
	private static StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	private static Configure conf = Configure.getInstance();

	private HashSet<Long> snapped = new HashSet<Long>();

	public long addError(ErrorArg arg) {
		// Needs a non-null exception; its own stack goes into the snapshot.
		return add(arg, arg.exception.getStackTrace());
	}

	/**
	 * The stack is where the unclosed connection or statement was opened.
	 */
	public long addJdbcLeak(ErrorArg arg, StackTraceElement[] stack) {
		return add(arg, stack);
	}

	private long add(ErrorArg arg, StackTraceElement[] stack) {
		arg.className = arg.exception.getClass().getName();
		// A null message hashes as "", so two exceptions of the same class and message share one
		// id whatever their stacks.
		long id = BitUtil.composite(HashUtil.hash(arg.className), HashUtil.hash(arg.message == null ? "" : arg.message));
		arg.txErrorCode = id;

		boolean snap = false;
		// When get gives no slot (null), the error is neither counted nor snapped, yet its id is
		// still returned and set on arg.
		synchronized (this) {
			int[] count = get(new Key(id, arg.serviceHash));
			if (count != null) {
				count[0]++;
				// Marked per id only, so the same id in a second service this period gets no
				// snapshot.
				snap = snapped.add(Long.valueOf(id));
			}
		}
		// The pack is built outside the lock; with snapshots disabled the id is still marked as
		// snapped.
		if (snap && conf.error_snap_enabled) {
			ErrorSnapPack1 p = new ErrorSnapPack1();
			p.error = id;
			p.service = arg.serviceHash;
			p.className = arg.className;
			p.message = arg.message;
			if (stack != null) {
				// Keeps the innermost frames: with a depth of 50, a 120-frame stack sends frames 0
				// to 49.
				if (stack.length > conf.trace_error_callstack_depth) {
					StackTraceElement[] cut = new StackTraceElement[conf.trace_error_callstack_depth];
					System.arraycopy(stack, 0, cut, 0, cut.length);
					stack = cut;
				}
				p.stack = ThreadUtil.getStackTrace(stack, 0);
			}
			DataPackSender.send(p);
		}

		return id;
	}

	int[] create() {
		return new int[1];
	}

	/**
	 * Swapping snapped under the lock that add holds keeps counts and snapshot marks in the same
	 * period.
	 */
	synchronized HashMap<Key, int[]> take() {
		snapped = new HashSet<Long>();
		return super.take();
	}

	void send(long time) {
		HashMap<Key, int[]> t = take();
		if (t.size() == 0) {
			return;
		}
		StatErrorPack p = new StatErrorPack();
		p.time = time;
		p.error = new long[t.size()];
		p.service = new int[t.size()];
		p.count = new int[t.size()];
		int i = 0;
		Iterator<Map.Entry<Key, int[]>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Key, int[]> e = it.next();
			p.error[i] = e.getKey().error;
			p.service[i] = e.getKey().service;
			p.count[i] = e.getValue()[0];
			i++;
		}
		DataPackSender.send(p);
	}

	static class Key {
		final long error;
		final int service;

		Key(long error, int service) {
			this.error = error;
			this.service = service;
		}

		public int hashCode() {
			// Folds the id's two halves and mixes in service, matching equals on both fields.
			return (int) (error ^ (error >>> 32)) * 31 + service;
		}

		public boolean equals(Object o) {
			if (o instanceof Key == false) {
				return false;
			}
			Key k = (Key) o;
			return error == k.error && service == k.service;
		}
	}
}
