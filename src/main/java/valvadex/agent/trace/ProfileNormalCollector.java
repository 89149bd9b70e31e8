package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;

/**
 * The default collector. Up to trace_step_normal_count steps are all kept; after that only steps
 * that took at least trace_step_heavy_time ms, up to trace_step_heavy_count; the last slots up to
 * trace_step_max_count are left for steps added with addTail.
 */
public class ProfileNormalCollector implements IProfileCollector {

	protected List<Step> steps = new ArrayList<Step>();
	/** Indexes of the open (pushed) steps; -1 marks a pushed step that was not kept. */
	protected int[] stack = new int[16];
	protected int depth;
	/** Pushed steps that could not be kept at push time; they may still be kept as heavy at pop. */
	protected List<Step> pending = new ArrayList<Step>();

	public synchronized void add(Step step) {
		// For example, with a normal count of 800 and a heavy count of 1000, steps 0 to 799 are
		// all kept, and up to 999 only heavy ones are.
		if (steps.size() < ConfTrace.trace_step_normal_count
				|| (steps.size() < ConfTrace.trace_step_heavy_count && isHeavy(step))) {
			keep(step);
		}
	}

	public synchronized void addTail(Step step) {
		if (steps.size() < ConfTrace.trace_step_max_count) {
			keep(step);
		}
	}

	public synchronized void push(Step step) {
		int idx = -1;
		// Past the normal count, the step's elapsed time is not known yet, so the heavy rule is
		// tried again at pop.
		if (steps.size() < ConfTrace.trace_step_normal_count) {
			keep(step);
			idx = step.index;
		} else {
			pending.add(step);
		}
		// Even an unkept step is pushed, as -1, so each pop removes the entry of its own push.
		open(idx);
	}

	protected void open(int idx) {
		// The stack doubles when full, for example from 16 to 32.
		if (depth == stack.length) {
			int[] n = new int[depth * 2];
			System.arraycopy(stack, 0, n, 0, depth);
			stack = n;
		}
		stack[depth++] = idx;
	}

	public synchronized void pop(Step step) {
		// A pop without a matching push does not make depth negative.
		if (depth > 0) {
			depth--;
		}
		// The search runs from the end, where the most recently pushed step is.
		for (int i = pending.size() - 1; i >= 0; i--) {
			if (pending.get(i) == step) {
				pending.remove(i);
				if (steps.size() < ConfTrace.trace_step_heavy_count && isHeavy(step)) {
					// depth has already dropped, so the step gets its enclosing step as parent.
					// Its index comes after any children kept before it.
					keep(step);
				}
				break;
			}
		}
	}

	/**
	 * Child steps arrive with start times relative to the child; they are moved by the child's
	 * offset in the parent and hung under the parent's open step.
	 */
	public synchronized void append(int parentOffsetTime, Step[] child) {
		int base = steps.size();
		int parent = currentParent();
		// Child steps beyond trace_step_max_count are dropped.
		for (int i = 0; i < child.length && steps.size() < ConfTrace.trace_step_max_count; i++) {
			Step s = child[i];
			s.start_time += parentOffsetTime;
			// Child roots hang under the open step. Other parents shift by base: with base 10,
			// parent 2 becomes 12.
			s.parent = s.parent < 0 ? parent : s.parent + base;
			s.index = base + i;
			steps.add(s);
		}
	}

	public synchronized Step[] getSteps() {
		return steps.toArray(new Step[steps.size()]);
	}

	public synchronized Step[] getLastSteps(int count) {
		int n = Math.min(count, steps.size());
		Step[] out = new Step[n];
		for (int i = 0; i < n; i++) {
			// For example, with 10 steps and count 3, steps 7, 8 and 9 are returned in order.
			out[i] = steps.get(steps.size() - n + i);
		}
		return out;
	}

	public synchronized boolean hasStep() {
		return steps.size() > 0;
	}

	public int getSplitCount() {
		return 0;
	}

	protected void keep(Step step) {
		// The parent is taken before the step is added, so a pushed step is never its own parent.
		step.parent = currentParent();
		step.index = steps.size();
		steps.add(step);
	}

	protected int currentParent() {
		for (int i = depth - 1; i >= 0; i--) {
			// Entries of -1 are skipped, so a step under an unkept pushed step goes to the nearest
			// kept ancestor, or becomes a root.
			if (stack[i] >= 0) {
				return stack[i];
			}
		}
		return -1;
	}

	/**
	 * Only these four step types carry an elapsed time that is checked; any other step is never
	 * heavy.
	 */
	static boolean isHeavy(Step step) {
		int elapsed;
		if (step instanceof SqlStepX) {
			elapsed = ((SqlStepX) step).elapsed;
		} else if (step instanceof HttpcStepX) {
			elapsed = ((HttpcStepX) step).elapsed;
		} else if (step instanceof MethodStepX) {
			elapsed = ((MethodStepX) step).elapsed;
		} else if (step instanceof SocketStep) {
			elapsed = ((SocketStep) step).elapsed;
		} else {
			return false;
		}
		return elapsed >= ConfTrace.trace_step_heavy_time;
	}
}
