package valvadex.agent.trace;

import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataProfileAgent;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;

/**
 * Keeps every step by sending each full buffer of trace_step_max_count steps as a partial profile
 * of the same transaction; the final profile carries the rest and the number of parts sent.
 */
public class ProfileSplitTxCollector extends ProfileNormalCollector {

	private TraceContext ctx;
	private int splitCount;

	public ProfileSplitTxCollector(TraceContext ctx) {
		this.ctx = ctx;
	}

	public synchronized void add(Step step) {
		addTail(step);
	}

	public synchronized void addTail(Step step) {
		keep(step);
		split();
	}

	public synchronized void push(Step step) {
		keep(step);
		open(step.index);
		split();
	}

	public synchronized int getSplitCount() {
		return splitCount;
	}

	/**
	 * Runs after every add and push, so a partial profile leaves as soon as the buffer reaches
	 * trace_step_max_count steps.
	 */
	private void split() {
		if (steps.size() < ConfTrace.trace_step_max_count) {
			return;
		}
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		tx.service = ctx.service_hash;
		tx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.getElapsedTime();
		ProfilePack profile = new ProfilePack();
		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		// The count rises before the send, so the part being sent is already included in it.
		splitCount++;
		// sendChildProfile reads the steps back through ctx.profile, which is this collector.
		DataProfileAgent.sendChildProfile(ctx, profile, false);
		steps.clear();
		// Depth is kept so the methods still open stay nested; each of their slots is set to -1
		// because the buffer they pointed into is now empty.
		for (int i = 0; i < depth; i++) {
			stack[i] = -1;
		}
	}
}
