/*
 * Checks how step collectors cap and link trace steps. ProfileNormalCollector is tested under the
 * ConfTrace step limits and ProfileCircularCollector for keeping only the newest steps. append is
 * tested for merging a child collector's steps into a parent. The limits are static fields changed
 * inside tests, so restore() puts the defaults back after each one.
 */
package valvadex.agent.trace;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;

public class ProfileNormalCollectorTest {

	@After
	public void restore() {
		ConfTrace.trace_step_normal_count = 1000;
		ConfTrace.trace_step_heavy_count = 1020;
		ConfTrace.trace_step_max_count = 1024;
	}

	static SqlStepX sql(int elapsed) {
		SqlStepX s = new SqlStepX();
		s.elapsed = elapsed;
		return s;
	}

	@Test
	public void stepLimitsKeepHeavyAndTailSteps() {
		// With normal 2, heavy 3 and max 4 the expected outcome is as follows. m and sql(1) fill
		// the normal quota. light is dropped, while heavy is kept because its elapsed reaches
		// trace_step_heavy_time. sql(500) is dropped at the heavy count. The first tail takes the
		// last slot and the second tail is dropped.
		ConfTrace.trace_step_normal_count = 2;
		ConfTrace.trace_step_heavy_count = 3;
		ConfTrace.trace_step_max_count = 4;
		ProfileNormalCollector c = new ProfileNormalCollector();
		MethodStepX m = new MethodStepX();
		c.push(m);
		c.add(sql(1));
		SqlStepX light = sql(1), heavy = sql(ConfTrace.trace_step_heavy_time);
		c.add(light);
		c.add(heavy);
		c.pop(m);
		c.add(sql(500));
		MessageStep tail = new MessageStep();
		c.addTail(tail);
		c.addTail(new MessageStep());
		Step[] s = c.getSteps();
		assertEquals(4, s.length);
		assertSame(heavy, s[2]);
		assertSame(tail, s[3]);
		// m opened no parent, so it reads -1, and the steps recorded under it point at its index
		// 0.
		assertEquals(-1, s[0].parent);
		assertEquals(0, s[1].parent);
		assertEquals(0, heavy.parent);
		assertEquals(3, tail.index);
		// getLastSteps(2) gives the last two kept steps in order.
		assertArrayEquals(new Step[] { heavy, tail }, c.getLastSteps(2));
	}

	@Test
	public void circularKeepsNewestAndChildStepsAreShiftedIntoParent() {
		// With a capacity of 3, five adds keep only the newest three, and they are re-indexed so
		// that the oldest kept step has index 0.
		ConfTrace.trace_step_max_count = 3;
		ProfileCircularCollector c = new ProfileCircularCollector();
		Step[] added = new Step[5];
		for (int i = 0; i < 5; i++) {
			c.add(added[i] = sql(0));
		}
		assertArrayEquals(new Step[] { added[2], added[3], added[4] }, c.getSteps());
		assertEquals(0, added[2].index);

		ProfileNormalCollector parent = new ProfileNormalCollector();
		MethodStepX open = new MethodStepX();
		parent.push(open);
		ProfileNormalCollector child = new ProfileNormalCollector();
		MethodStepX sub = new MethodStepX();
		child.push(sub);
		SqlStepX inner = sql(0);
		inner.start_time = 5;
		child.add(inner);
		// append offsets the child's steps by the parent's one existing step. sub's missing parent
		// becomes the open step 0, inner's parent goes from 0 to 1, and start_time 5 plus the 100
		// offset gives 105.
		parent.append(100, child.getSteps());
		assertEquals(0, sub.parent);
		assertEquals(1, inner.parent);
		assertEquals(105, inner.start_time);
	}
}
