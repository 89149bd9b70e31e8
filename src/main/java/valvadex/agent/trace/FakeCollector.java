/*
 * Collector whose recording methods do nothing and whose queries report no steps. One shared
 * instance serves every caller.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * Records nothing; used by sampled-out and finished contexts.
 */
public class FakeCollector implements IProfileCollector {

	public static final FakeCollector instance = new FakeCollector();

	/**
	 * One shared empty array for getSteps and getLastSteps, whatever count is asked for.
	 */
	private static final Step[] EMPTY = new Step[0];

	public void add(Step step) {
	}

	public void addTail(Step step) {
	}

	public void push(Step step) {
	}

	public void pop(Step step) {
	}

	public void append(int parentOffsetTime, Step[] steps) {
	}

	public Step[] getSteps() {
		return EMPTY;
	}

	public Step[] getLastSteps(int count) {
		return EMPTY;
	}

	public boolean hasStep() {
		return false;
	}

	public int getSplitCount() {
		return 0;
	}
}
