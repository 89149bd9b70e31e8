package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.Step;

/**
 * Keeps the most recent trace_step_max_count steps: when full, the oldest step is dropped and the
 * remaining steps are renumbered.
 */
public class ProfileCircularCollector extends ProfileNormalCollector {

	public synchronized void add(Step step) {
		keep(step);
	}

	public synchronized void addTail(Step step) {
		keep(step);
	}

	public synchronized void push(Step step) {
		keep(step);
		// Every pushed step is kept here, because keep makes room by dropping the oldest.
		open(step.index);
	}

	protected void keep(Step step) {
		super.keep(step);
		// After the oldest step is removed, every index moves down by one. A parent of 0, the
		// dropped step, or of -1 becomes -1.
		if (steps.size() > ConfTrace.trace_step_max_count) {
			steps.remove(0);
			for (int i = 0; i < steps.size(); i++) {
				Step s = steps.get(i);
				s.index = i;
				s.parent = s.parent <= 0 ? -1 : s.parent - 1;
			}
			// The open-step stack is shifted the same way, so later steps still find the right
			// parent.
			for (int i = 0; i < depth; i++) {
				stack[i] = stack[i] <= 0 ? -1 : stack[i] - 1;
			}
		}
	}
}
