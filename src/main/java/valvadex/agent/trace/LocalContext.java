/*
 * Holds the per-call trace state: the Step being recorded, its TraceContext, two untyped option
 * slots, a service flag, the start time and the operation name.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class LocalContext {
	public Step step;
	public TraceContext context;
	public Object option;
	public Object option2;
	public boolean service;
	public long startTime;
	public String operation;

	public LocalContext() {

	}

	public LocalContext(TraceContext ctx, Step step) {
		this.context = ctx;
		this.step = step;
	}

	public LocalContext(TraceContext ctx, Step step, Object option) {
		this.context = ctx;
		this.step = step;
		this.option = option;
	}
}
