package valvadex.agent.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.FileUtil;

/**
 * Builds a plugin of one plugin.x type from the file plugin/&lt;TypeName&gt;.x under the agent home.
 * The file holds optional import lines followed by the body of the type's process method, whose
 * parameters carry the names given to setParamName ($ctx, $req, ...).
 */
public class PluginLoader {
	private Class<?> type;
	private String[] paramNames = new String[0];
	private File file;

	private long lastModified;
	private ClassLoader lastParent;
	private Object plugin;

	public PluginLoader(Class<?> type) {
		this.type = type;
		this.file = new File(new File(Configure.getHomeDir(), "plugin"), type.getSimpleName() + ".x");
	}

	public PluginLoader setParamName(String[] names) {
		this.paramNames = names;
		return this;
	}

	/**
	 * Builds again only when the file or the parent loader changed since the last call; otherwise
	 * the previous plugin (null after a failed build) is returned. Any rebuild or removal sets
	 * modified.
	 */
	public Object create(ClassLoader parent, BOOLEAN modified) {
		// lastModified 0 means nothing was loaded, so a removal is reported once.
		if (file.canRead() == false) {
			if (lastModified != 0) {
				plugin = null;
				lastModified = 0;
				modified.value = true;
				Logger.println("PluginLoader", "removed " + file);
			}
			return null;
		}
		long time = file.lastModified();
		// The parent loader is compared by identity.
		if (time == lastModified && parent == lastParent) {
			return plugin;
		}
		// Recorded before building, so a file that fails is not rebuilt until it changes again.
		lastModified = time;
		lastParent = parent;
		modified.value = true;
		try {
			plugin = build(read(file), parent);
			Logger.println("PluginLoader", "loaded " + file);
		} catch (Throwable t) {
			plugin = null;
			Logger.println("PluginLoader", 10, file + " " + t);
		}
		return plugin;
	}

	private Object build(String source, ClassLoader parent) throws Exception {
		// No parent pool. Only the system path, the plugin type and the parent loader supply
		// classes.
		ClassPool pool = new ClassPool(null);
		pool.appendSystemPath();
		pool.appendClassPath(new ClassClassPath(type));
		if (parent != null) {
			pool.appendClassPath(new LoaderClassPath(parent));
		}

		StringBuilder body = new StringBuilder();
		boolean header = true;
		String[] lines = source.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			// Imports count only before the first other non-blank line; later import lines stay in
			// the body.
			if (header && line.startsWith("import ")) {
				// "import java.util.*;" gives "java.util".
				String name = line.substring(7).replace(";", "").trim();
				if (name.endsWith(".*")) {
					name = name.substring(0, name.length() - 2);
				}
				pool.importPackage(name);
				continue;
			}
			if (line.length() > 0) {
				header = false;
			}
			// The untrimmed line is kept.
			body.append(lines[i]).append('\n');
		}

		Method m = processMethod();
		Class<?>[] pt = m.getParameterTypes();
		StringBuilder src = new StringBuilder();
		src.append("public void ").append(m.getName()).append('(');
		for (int i = 0; i < pt.length; i++) {
			if (i > 0) {
				src.append(", ");
			}
			// paramNames needs a name per parameter. Fewer throws, and create leaves the plugin
			// null.
			src.append(pt[i].getName()).append(' ').append(paramNames[i]);
		}
		src.append(") {\n").append(body).append("}");

		// Each rebuild reuses this name; a fresh loader per build lets it be defined again.
		String className = type.getName() + "Plugin";
		CtClass cc = pool.makeClass(className, pool.get(type.getName()));
		cc.addMethod(CtNewMethod.make(src.toString(), cc));
		byte[] code = cc.toBytecode();
		cc.detach();

		// With a parent, the body can use the application's classes.
		ClassLoader base = parent != null ? parent : type.getClassLoader();
		return new PluginClassLoader(base, className, code).loadClass(className).newInstance();
	}

	private Method processMethod() {
		// getDeclaredMethods has no fixed order, so a type must declare a single abstract method.
		Method[] ms = type.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++) {
			if (Modifier.isAbstract(ms[i].getModifiers())) {
				return ms[i];
			}
		}
		throw new IllegalStateException("no abstract method in " + type.getName());
	}

	private static String read(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			return new String(FileUtil.readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * One loader per build, so a replaced plugin class can be unloaded with its loader.
	 */
	static class PluginClassLoader extends ClassLoader {
		private String name;
		private byte[] code;

		PluginClassLoader(ClassLoader parent, String name, byte[] code) {
			super(parent);
			this.name = name;
			this.code = code;
		}

		/**
		 * Only the generated class is defined here; loadClass asks the parent for all others
		 * first.
		 */
		protected Class<?> findClass(String n) throws ClassNotFoundException {
			if (n.equals(name)) {
				return defineClass(n, code, 0, code.length);
			}
			throw new ClassNotFoundException(n);
		}
	}
}
