/*
 * Loads test sample classes as woven application classes. load renames the samples together,
 * registers their bytes as resources, passes each through AgentTransformer, defines the result in
 * a fresh Woven loader and returns an instance of the first. begin attaches a test transaction to
 * the current thread, which the caller must detach, and sent drains the send queue.
 */
package valvadex.agent.asm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.AgentTransformer;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.FileUtil;

/**
 * Test helper: samples renamed out of valvadex/ (which the transformer skips) and loaded through
 * AgentTransformer; told, if set, is the name it is given instead, as for a redefined JDK class.
 */
public class Woven extends ClassLoader {
	private Map<String, byte[]> files = new HashMap<String, byte[]>();

	/** The class files, as an application's loader serves them. */
	public InputStream getResourceAsStream(String name) {
		byte[] b = files.get(name);
		return b != null ? new ByteArrayInputStream(b) : super.getResourceAsStream(name);
	}

	public static Object load(String told, Class<?>[] samples, String... names) throws Exception {
		// A single map for all samples, so references between them are renamed the same way as the
		// classes themselves.
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < samples.length; i++)
			map.put(Type.getInternalName(samples[i]), names[i]);
		AgentTransformer at = AgentTransformer.getInstance();
		// Reloaded first so the transformer uses the ConfHook settings a test set before calling
		// load.
		at.reload();
		Woven l = new Woven();
		byte[][] b = new byte[samples.length][];
		for (int i = 0; i < samples.length; i++) {
			ClassWriter cw = new ClassWriter(0);
			new ClassReader(FileUtil.readAll(samples[i].getResourceAsStream(samples[i].getSimpleName() + ".class")))
					.accept(new ClassRemapper(cw, new SimpleRemapper(map)), 0);
			b[i] = cw.toByteArray();
			// Registered before any transform, so every renamed sample can be read through this
			// loader while transforming.
			l.files.put(names[i] + ".class", b[i]);
		}
		Class<?> first = null;
		for (int i = 0; i < samples.length; i++) {
			// With told set, the transformer sees the class under that name as a redefinition,
			// with Thread.class passed as the class being redefined. A null result means
			// unchanged, so the remapped bytes are defined instead.
			byte[] t = at.transform(l, told != null ? told : names[i], told != null ? Thread.class : null, null, b[i]);
			t = t != null ? t : b[i];
			Class<?> c = l.defineClass(names[i].replace('/', '.'), t, 0, t.length);
			first = first == null ? c : first;
		}
		// All samples are defined before this instance is made, so a reference from one sample to
		// another resolves to the class already defined here.
		return make(first);
	}

	public static Object make(Class<?> type) throws Exception {
		Constructor<?> c = type.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		// The first public method with that name is used, so overloads are not told apart.
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	public static TraceContext begin() {
		TraceContext ctx = new TraceContext(1);
		ctx.txid = 7;
		ctx.thread = Thread.currentThread();
		ctx.service_name = "/test";
		ctx.resetStartTime();
		TraceContextManager.attach(ctx);
		return ctx;
	}

	/** Empties the send queue; returns the packs of the type. */
	public static List<Object> sent(Class<?> type) {
		List<Object> out = new ArrayList<Object>();
		TcpRequestMgr.Request q;
		// Every queued request is removed, and those whose pack is of another type are dropped.
		while ((q = TcpRequestMgr.getInstance().poll()) != null)
			if (type.isInstance(q.pack))
				out.add(q.pack);
		return out;
	}

	public static void onThread(Runnable r) throws Exception {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}
}
