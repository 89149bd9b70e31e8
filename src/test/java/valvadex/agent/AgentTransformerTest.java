/*
 * Tests the AgentTransformer singleton. It covers which internal class names it skips, that it
 * leaves interfaces alone, that ConfObserver rebuilds its visitor list only when hook settings
 * change, and that an Error thrown by woven advice does not reach the caller while the
 * application's own exception still does. Every test works on static ConfHook and
 * ConfInstrumentation fields and the one shared transformer, so reset() puts those settings back
 * and reloads after each test.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.instrumentation.rmi.RmiASM;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.FileUtil;
import valvadex.util.StringSet;

public class AgentTransformerTest {
	/**
	 * The same instance that TransformingLoader passes classes through, so settings changed here
	 * also shape what that loader defines.
	 */
	AgentTransformer at = AgentTransformer.getInstance();

	/**
	 * Api and Impl are renamed into app/ by TransformingLoader so the transformer does not pass
	 * over them as valvadex classes.
	 */
	public interface Api {
		String call();
	}

	public static class Impl implements Api {
		public String call() {
			return "x";
		}
	}

	/**
	 * ok returns normally and fail throws the application's own exception, so the test can tell
	 * that exception apart from one thrown by the advice.
	 */
	public static class Faulty {
		public String ok() {
			return "ok";
		}

		public String fail() {
			throw new IllegalStateException("app");
		}
	}

	/**
	 * Advice target that stands for a broken agent: whatever it is given, on entry or exit, it
	 * throws a NoClassDefFoundError.
	 */
	public static Object agentFault(Object stat, Throwable thrown) {
		throw new NoClassDefFoundError("agent");
	}

	/**
	 * The settings are static, so without this a pattern or enabled flag from one test would still
	 * be in force in the next.
	 */
	@After
	public void reset() {
		ConfHook.bci_ignore_packages = new String[0];
		ConfHook.hook_ignore_classes = new StringSet();
		ConfHook.hook_service_patterns = new String[0];
		ConfInstrumentation.instrumentation_rmi_enabled = false;
		ConfInstrumentation.instrumentation_executor_enabled = false;
		at.reload();
	}

	/**
	 * For a renamed class under TransformingLoader this yields the renamed bytes, as the loader's
	 * getResourceAsStream serves them.
	 */
	private static byte[] bytes(ClassLoader loader, String internal) throws Exception {
		return FileUtil.readAll(loader.getResourceAsStream(internal + ".class"));
	}

	@Test
	public void ignoredPackagesClassesAndBootstrapPrefixes() throws Exception {
		ConfHook.bci_ignore_packages = new String[] { "com/skip/" };
		ConfHook.hook_ignore_classes = new StringSet(new String[] { "com/app/Secret" });
		// The agent's own package is skipped, yet valvadex/v1/Api is not, so the skip is narrower
		// than the whole valvadex/ prefix.
		assertTrue(at.ignoreInstrument("valvadex/agent/Configure", false));
		assertFalse(at.ignoreInstrument("valvadex/v1/Api", false));
		// Skipped without any setting, unlike the two names below, which are skipped only through
		// bci_ignore_packages and hook_ignore_classes.
		assertTrue(at.ignoreInstrument("org/hyperic/sigar/Sigar", false));
		assertTrue(at.ignoreInstrument("com/skip/A", false));
		assertTrue(at.ignoreInstrument("com/app/Secret", false));
		assertFalse(at.ignoreInstrument("com/app/Open", false));

		// With true as the second argument, java/lang/String is skipped while the executor and RMI
		// classes named here are still open to weaving.
		assertTrue(at.ignoreInstrument("java/lang/String", true));
		assertFalse(at.ignoreInstrument("java/util/concurrent/ThreadPoolExecutor", true));
		assertFalse(at.ignoreInstrument("java/util/concurrent/ThreadPerTaskExecutor", true));
		assertFalse(at.ignoreInstrument("sun/rmi/server/UnicastRef", true));

		ConfInstrumentation.instrumentation_executor_enabled = true;
		at.reload();
		String stpe = "java/util/concurrent/ScheduledThreadPoolExecutor";
		// Once executor instrumentation is on and reloaded, a JDK executor class given as raw
		// bytes comes back woven.
		assertNotNull("woven on its first load", at.transform(null, stpe, null, null, bytes(ClassLoader.getSystemClassLoader(), stpe)));
		String str = "java/lang/StringBuilder";
		// A skipped class gives null, not its own bytes.
		assertNull(at.transform(null, str, null, null, bytes(ClassLoader.getSystemClassLoader(), str)));
	}

	@Test
	public void interfacesLeftAlone() throws Exception {
		// The pattern app.*.call matches both Impl.call and the interface's abstract call, yet
		// only the implementation is woven and the interface gives null.
		ConfHook.hook_service_patterns = new String[] { "app.*.call" };
		at.reload();
		TransformingLoader loader = new TransformingLoader().rename(Api.class, "app/Api").rename(Impl.class, "app/Impl");
		assertNull(at.transform(loader, "app/Api", null, null, bytes(loader, "app/Api")));
		assertNotNull(at.transform(loader, "app/Impl", null, null, bytes(loader, "app/Impl")));
	}

	@Test
	public void visitorsRebuiltOnlyWhenHookSignatureChanges() {
		// settles a signature that other tests in this JVM changed without the observer
		ConfObserver.run();
		// A second run with unchanged settings keeps the very same list, so an unchanged signature
		// does not rebuild the visitors.
		List<IASM> before = at.asms;
		ConfObserver.run();
		assertSame(before, at.asms);

		// Switching RMI instrumentation on and off changes the signature, so each run rebuilds the
		// list, first with and then without an RmiASM.
		ConfInstrumentation.instrumentation_rmi_enabled = true;
		ConfObserver.run();
		assertTrue(hasRmi(at.asms));
		ConfInstrumentation.instrumentation_rmi_enabled = false;
		ConfObserver.run();
		assertFalse(hasRmi(at.asms));
	}

	private static boolean hasRmi(List<IASM> asms) {
		for (IASM a : asms) {
			if (a instanceof RmiASM)
				return true;
		}
		return false;
	}

	@Test
	public void agentFaultsNeverReachTheApplication() throws Exception {
		// Used as both enter and exit advice, so a fault is thrown at each end of every wrapped
		// method.
		final HookAdviceAdapter.Call fault = new HookAdviceAdapter.Call("valvadex/agent/AgentTransformerTest",
				"agentFault", "(Ljava/lang/Object;Ljava/lang/Throwable;)Ljava/lang/Object;");
		// Replaces the visitors outright with a single visitor that wraps every method of
		// app/Faulty in this advice.
		at.asms = Collections.<IASM> singletonList(new IASM() {
			public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
				return new ClassVisitor(API, cv) {
					public MethodVisitor visitMethod(int access, String name, String mdesc, String sig, String[] ex) {
						MethodVisitor mv = super.visitMethod(access, name, mdesc, sig, ex);
						// Names starting with '<' are <init> and <clinit>, which are left
						// unwrapped so the class can still be built.
						if (name.startsWith("<"))
							return mv;
						return new HookAdviceAdapter(mv, access, "app/Faulty", name, mdesc, fault, fault) {
							// Two nulls fill agentFault's Object and Throwable parameters on
							// entry.
							protected void pushEnterArgs() {
								visitInsn(ACONST_NULL);
								visitInsn(ACONST_NULL);
							}

							// On exit the advice gets the value kept from entry and the thrown
							// value.
							protected void pushExitArgs() {
								loadStat();
								loadThrown();
							}
						};
					}
				};
			}

			public void reserved(ReservedSet reserved) {
			}
		});
		// Loaded through TransformingLoader, so app/Faulty passes through at.transform with the
		// visitor set above.
		Object f = new TransformingLoader().rename(Faulty.class, "app/Faulty").loadClass("app.Faulty").newInstance();
		// The advice threw on entry and exit, yet ok still returns its value.
		assertEquals("ok", f.getClass().getMethod("ok").invoke(f));
		try {
			f.getClass().getMethod("fail").invoke(f);
			fail("the application's own exception goes on");
		} catch (InvocationTargetException e) {
			// The cause is the application's IllegalStateException, not the NoClassDefFoundError
			// thrown by the advice.
			assertEquals("app", e.getCause().getMessage());
		}
	}
}
