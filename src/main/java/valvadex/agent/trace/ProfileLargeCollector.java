package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.Step;

/**
 * For long batch work: every step is kept, without the heavy-step rule, up to
 * trace_batch_main_step_max_count.
 */
public class ProfileLargeCollector extends ProfileNormalCollector {

	public ProfileLargeCollector(TraceContext ctx) {
	}

	public synchronized void add(Step step) {
		// add has no heavy-step rule; it counts against the same limit as addTail.
		addTail(step);
	}

	public synchronized void addTail(Step step) {
		if (steps.size() < ConfTrace.trace_batch_main_step_max_count) {
			keep(step);
		}
	}

	public synchronized void push(Step step) {
		int idx = -1;
		if (steps.size() < ConfTrace.trace_batch_main_step_max_count) {
			keep(step);
			idx = step.index;
		}
		// A step pushed past the limit opens -1, so its children nest under the nearest kept
		// ancestor.
		open(idx);
	}
}
