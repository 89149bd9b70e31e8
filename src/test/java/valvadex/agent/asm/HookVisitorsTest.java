package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * HookTarget, renamed out of the agent's packages (which the transformer skips), is loaded
 * through AgentTransformer with one hook setting on at a time.
 */
public class HookVisitorsTest {

	private static byte[] targetBytes() throws Exception {
		ClassWriter cw = new ClassWriter(0);
		new ClassReader(FileUtil.readAll(HookVisitorsTest.class.getResourceAsStream("HookTarget.class")))
				.accept(new ClassRemapper(cw, new SimpleRemapper("valvadex/agent/asm/HookTarget", "shop/Target")), 0);
		return cw.toByteArray();
	}

	private static byte[] transform(byte[] b) throws Exception {
		AgentTransformer at = AgentTransformer.getInstance();
		at.reload();
		return at.transform(HookVisitorsTest.class.getClassLoader(), "shop/Target", null, null, b);
	}

	private static Object load() throws Exception {
		final byte[] b = transform(targetBytes());
		Constructor<?> c = new ClassLoader(HookVisitorsTest.class.getClassLoader()) {
			Class<?> c = defineClass("shop.Target", b, 0, b.length);
		}.c.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	private static Object call(Object o, String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
		Method m = o.getClass().getMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(o, args);
		} catch (InvocationTargetException e) {
			return e.getCause();
		}
	}

	private static TraceContext begin() {
		TraceContext ctx = new TraceContext(1);
		ctx.resetStartTime();
		TraceContextManager.attach(ctx);
		return ctx;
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
		Configure.getInstance().cap_string_length = 5;
		Object t = load();
		TraceContext ctx = begin();
		assertEquals("hi abcdefgh7", call(t, "greet", "abcdefgh", 7));
		call(t, "who", "u");
		call(t, "id");
		List<String> descs = new ArrayList<String>();
		for (Step s : ctx.profile.getSteps())
			descs.add(((MessageStep) s).desc);
		assertEquals("[[0] abcde\n[1] 7, hi ab, targe]", descs.toString());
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
		TraceContext ctx = begin();
		call(t, "greet", "a", 1);
		call(t, "fail");
		List<MethodStepX> steps = new ArrayList<MethodStepX>();
		for (Step s : ctx.profile.getSteps())
			if (s instanceof MethodStepX)
				steps.add((MethodStepX) s);
		assertEquals(2, steps.size());
		assertEquals(HashUtil.hash("shop.Target.greet"), steps.get(0).hash);
		assertNull(steps.get(0).exception);
		assertEquals(IllegalStateException.class.getName(), steps.get(1).exception);
		assertEquals(2, ctx.method_count);
		assertEquals(1, StatMethod.getInstance().getService(HashUtil.hash("shop.Target.fail"), 0).error);

		// a component method records its throwable on the transaction
		TraceContextManager.detach();
		ConfHook.hook_method_patterns = new String[0];
		t = load();
		ctx = begin();
		assertSame(call(t, "boom"), ctx.exception);
	}

	@Test
	public void renameAndGlobalIdFromArgumentOrReturn() throws Exception {
		ConfHook.hook_trace_name_patterns = set("shop.Target.greet");
		ConfHook.hook_gtid_args_patterns = set("shop.Target.greet");
		ConfHook.hook_gtid_return_patterns = set("shop.Target.id");
		Object t = load();
		TraceContext ctx = begin();
		call(t, "greet", "1234", 0);
		assertEquals("1234", ctx.service_name);
		assertEquals(HashUtil.hash("1234"), ctx.service_hash);
		assertEquals(1234L, ctx.mtid);
		call(t, "id");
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
			begin();
			call(t, "greet", "a", 1);
			call(t, "who", "b");
			call(t, "fail");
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
		assertEquals("shop.Target.current", call(t, "current"));
		assertNull(TraceContextManager.getLocalContext());
		TraceContext ctx = begin();
		call(t, "greet", "a", 1);
		assertEquals(HashUtil.hash("shop.Target.greet"), ((MethodStepX) ctx.profile.getSteps()[0]).hash);
	}

	@Test
	public void emptySettingsLeaveTheClassAlone() throws Exception {
		byte[] b = targetBytes();
		assertSame(b, transform(b));
	}
}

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
