/*
 * Each test turns on one group of ConfHook patterns and loads HookTarget through Woven as
 * shop/Target. It then calls the woven methods inside a transaction from Woven.begin and checks
 * the steps and fields on that TraceContext. reset() reloads a new Configure(true), copies its
 * cap_string_length onto the shared instance, and detaches the thread's context.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.agent.stat.StatMethod;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * HookTarget is loaded through AgentTransformer (Woven) with the hook settings of one group on.
 */
public class HookVisitorsTest {

	/**
	 * Weaving happens as the class loads, so patterns must be set before this is called.
	 */
	private static Object load() throws Exception {
		return Woven.load(null, new Class<?>[] { HookTarget.class }, "shop/Target");
	}

	/** The method's return value, or what it threw. */
	private static Object call(Object o, String name, Object... args) throws Exception {
		try {
			return Woven.call(o, name, args);
		} catch (InvocationTargetException e) {
			// Returning the cause lets a test compare the very object the method threw.
			return e.getCause();
		}
	}

	private static String[] set(String p) {
		return new String[] { p };
	}

	@After
	public void reset() {
		Configure c = new Configure(true);
		c.reload();
		Configure.getInstance().cap_string_length = c.cap_string_length;
		TraceContextManager.detach();
	}

	@Test
	public void captureRecordsValuesAsMessagesAndUser() throws Exception {
		ConfHook.hook_cap_args_patterns = set("shop.Target.greet");
		ConfHook.hook_cap_return_patterns = set("shop.Target.greet");
		ConfHook.hook_cap_this_patterns = set("shop.Target.greet");
		ConfHook.hook_cap_return_login_patterns = set("shop.Target.who");
		ConfHook.hook_cap_return_wclientid_patterns = set("shop.Target.id");
		// A cap of 5 cuts "abcdefgh" to "abcde", the return value to "hi ab" and toString's
		// "target" to "targe".
		Configure.getInstance().cap_string_length = 5;
		Object t = load();
		TraceContext ctx = Woven.begin();
		assertEquals("hi abcdefgh7", call(t, "greet", "abcdefgh", 7));
		call(t, "who", "u");
		call(t, "id");
		List<String> descs = new ArrayList<String>();
		for (Step s : ctx.profile.getSteps())
			descs.add(((MessageStep) s).desc);
		// The three steps are greet's arguments as one "[i] value" message, its return value, and
		// this; who and id add no steps.
		assertEquals("[[0] abcde\n[1] 7, hi ab, targe]", descs.toString());
		// who's return value becomes the login, and id's return value 42 becomes wclientId.
		assertEquals("user-u", ctx.login);
		assertEquals(42L, ctx.wclientId);
	}

	@Test
	public void methodStepsTimeCountAndRecordErrors() throws Exception {
		ConfHook.hook_method_patterns = set("shop.Target.*");
		ConfHook.hook_method_component_patterns = set("shop.Target.boom");
		ConfHook.hook_method_stat_patterns = set("shop.Target.fail");
		ConfMethodStat.method_stat_enabled = true;
		Object t = load();
		TraceContext ctx = Woven.begin();
		call(t, "greet", "a", 1);
		call(t, "fail");
		List<MethodStepX> steps = new ArrayList<MethodStepX>();
		for (Step s : ctx.profile.getSteps())
			if (s instanceof MethodStepX)
				steps.add((MethodStepX) s);
		// Only the two methods called give steps, although shop.Target.* matches all of them.
		assertEquals(2, steps.size());
		assertEquals(HashUtil.hash("shop.Target.greet"), steps.get(0).hash);
		assertNull(steps.get(0).exception);
		assertEquals(IllegalStateException.class.getName(), steps.get(1).exception);
		assertEquals(2, ctx.method_count);
		// fail matches the method-stat pattern, so its exception counts as one error in its stat.
		assertEquals(1, StatMethod.getInstance().getService(HashUtil.hash("shop.Target.fail"), 0).error);

		// a component method records its throwable on the transaction
		TraceContextManager.detach();
		// With method steps off, boom still runs as a component and stores the thrown object on
		// the transaction, the same IllegalStateException that fail threw and the caller received.
		ConfHook.hook_method_patterns = new String[0];
		t = load();
		ctx = Woven.begin();
		assertSame(call(t, "boom"), ctx.exception);
	}

	@Test
	public void renameAndGlobalIdFromArgumentOrReturn() throws Exception {
		ConfHook.hook_trace_name_patterns = set("shop.Target.greet");
		ConfHook.hook_gtid_args_patterns = set("shop.Target.greet");
		ConfHook.hook_gtid_return_patterns = set("shop.Target.id");
		Object t = load();
		TraceContext ctx = Woven.begin();
		call(t, "greet", "1234", 0);
		// greet's first argument "1234" renames the transaction and, as a number, sets mtid.
		assertEquals("1234", ctx.service_name);
		assertEquals(HashUtil.hash("1234"), ctx.service_hash);
		assertEquals(1234L, ctx.mtid);
		call(t, "id");
		// id's return value 42 replaces mtid and is also stored as custid "42".
		assertEquals(42L, ctx.mtid);
		assertEquals("42", ctx.custid);
	}

	@Test
	public void traceHelpersGetTheHookPoint() throws Exception {
		final List<String> seen = new ArrayList<String>();
		PluginTraceHelperStart.plugIn = new TraceHelperStart() {
			public void process(TraceContext c, HookArgs p) {
				seen.add("start " + p.methodName + " " + p.args[0] + " " + (c != null));
			}
		};
		PluginTraceHelperEnd.plugIn = new TraceHelperEnd() {
			public void process(TraceContext c, HookArgs p) {
				seen.add("end " + p.methodName + " " + p.returnValue);
			}
		};
		try {
			ConfHook.hook_trace_helper_patterns = set("shop.Target.greet");
			ConfHook.hook_trace_helper_start_patterns = set("shop.Target.who");
			ConfHook.hook_trace_helper_end_patterns = set("shop.Target.fail");
			Object t = load();
			Woven.begin();
			call(t, "greet", "a", 1);
			call(t, "who", "b");
			call(t, "fail");
			// greet matches both helpers, so start then end; who gets only start and fail only
			// end. fail threw, so its return value is null.
			assertEquals("[start greet a true, end greet hi a1, start who b true, end fail null]", seen.toString());
		} finally {
			PluginTraceHelperStart.plugIn = null;
			PluginTraceHelperEnd.plugIn = null;
		}
	}

	@Test
	public void dynaServicesAndMethodsAreTraced() throws Exception {
		ConfHook.hook_dyna_service_patterns = set("shop.Target.current");
		ConfHook.hook_dyna_method_patterns = set("shop.Target.greet");
		Object t = load();
		// A dyna service pattern makes current run inside a transaction named after the method,
		// and no context is left on the thread afterwards.
		assertEquals("shop.Target.current", call(t, "current"));
		assertNull(TraceContextManager.getLocalContext());
		TraceContext ctx = Woven.begin();
		call(t, "greet", "a", 1);
		// A dyna method adds a method step to a transaction that is already open.
		assertEquals(HashUtil.hash("shop.Target.greet"), ((MethodStepX) ctx.profile.getSteps()[0]).hash);
	}

	@Test
	public void emptySettingsLeaveTheClassAlone() throws Exception {
		byte[] b = FileUtil.readAll(HookTarget.class.getResourceAsStream("HookTarget.class"));
		AgentTransformer.getInstance().reload();
		// With no pattern set by this test, transform returns the very array it was given, not
		// null as for a skipped class.
		assertSame(b, AgentTransformer.getInstance().transform(getClass().getClassLoader(), "shop/Target", null, null, b));
	}
}

/**
 * boom throws through fail, so the object it throws is fail's exception. current reports the
 * service name of the thread's context, or null when there is none.
 */
class HookTarget {
	public String greet(String who, int n) {
		return "hi " + who + n;
	}

	public String who(String name) {
		return "user-" + name;
	}

	public long id() {
		return 42L;
	}

	public void fail() {
		throw new IllegalStateException("fail");
	}

	public void boom() {
		fail();
	}

	public String current() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : ctx.service_name;
	}

	public String toString() {
		return "target";
	}
}
