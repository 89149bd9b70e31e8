package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * The step buffer of one transaction. push opens a step that later steps nest under until the
 * matching pop; add records a step under the currently open one.
 */
public interface IProfileCollector {

	void add(Step step);

	void addTail(Step step);

	void push(Step step);

	void pop(Step step);

	/**
	 * parentOffsetTime is where the child's time zero falls in this transaction.
	 */
	void append(int parentOffsetTime, Step[] steps);

	Step[] getSteps();

	/**
	 * At most count steps, taken from the newest.
	 */
	Step[] getLastSteps(int count);

	boolean hasStep();

	int getSplitCount();
}
