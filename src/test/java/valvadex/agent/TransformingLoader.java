package valvadex.agent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.FileUtil;

/**
 * Test support: loads classes as a web or application class loader would, passing each through
 * AgentTransformer. Test classes are renamed out of valvadex/ (which the transformer skips);
 * the child-first classes (a name, or a package prefix ending in '/') are taken from the test class
 * path but defined here.
 */
public class TransformingLoader extends ClassLoader {
	private final Map<String, String> renames = new HashMap<String, String>();
	private final String[] childFirst;

	public TransformingLoader(String... childFirst) {
		// Classes not served here load through this parent.
		super(TransformingLoader.class.getClassLoader());
		this.childFirst = childFirst;
	}

	/** Makes class c available here as newName (internal form), e.g. "app/Hello". */
	public TransformingLoader rename(Class<?> c, String newName) {
		renames.put(c.getName().replace('.', '/'), newName);
		return this;
	}

	/**
	 * Reverse lookup; null when internal is not a renamed name.
	 */
	private String original(String internal) {
		for (Map.Entry<String, String> e : renames.entrySet()) {
			if (e.getValue().equals(internal))
				return e.getKey();
		}
		return null;
	}

	private byte[] bytes(String internal) throws Exception {
		String orig = original(internal);
		// Bytes always come from the parent under the original name.
		InputStream in = getParent().getResourceAsStream((orig == null ? internal : orig) + ".class");
		if (in == null)
			return null;
		byte[] b = FileUtil.readAll(in);
		in.close();
		if (orig == null)
			return b;
		ClassWriter cw = new ClassWriter(0);
		// The remapper renames the class and its references to other renamed classes, so app/Impl
		// implements app/Api.
		new ClassReader(b).accept(new ClassRemapper(cw, new SimpleRemapper(renames)), 0);
		return cw.toByteArray();
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		// Only renamed classes are served here, so tests reading app/Api get the remapped bytes.
		if (name.endsWith(".class") && original(name.substring(0, name.length() - 6)) != null) {
			try {
				return new ByteArrayInputStream(bytes(name.substring(0, name.length() - 6)));
			} catch (Exception e) {
				return null;
			}
		}
		return super.getResourceAsStream(name);
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Each name is defined once; later calls get the same class.
		Class<?> c = findLoadedClass(name);
		if (c != null)
			return c;
		String internal = name.replace('.', '/');
		boolean mine = original(internal) != null;
		for (int i = 0; i < childFirst.length && mine == false; i++) {
			// A trailing '/' marks a package prefix; otherwise the name must match exactly.
			mine = childFirst[i].endsWith("/") ? internal.startsWith(childFirst[i]) : internal.equals(childFirst[i]);
		}
		if (mine == false)
			return super.loadClass(name, resolve);
		try {
			byte[] b = bytes(internal);
			if (b == null)
				throw new ClassNotFoundException(name);
			// Passed as a first load, with no class being redefined and no protection domain; null
			// means unchanged.
			byte[] t = AgentTransformer.getInstance().transform(this, internal, null, null, b);
			if (t != null)
				b = t;
			return defineClass(name, b, 0, b.length);
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
