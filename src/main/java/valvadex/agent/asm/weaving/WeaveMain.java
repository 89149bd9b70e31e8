package valvadex.agent.asm.weaving;

import java.io.File;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StringLinkedSet;

/**
 * Static weaving modules: each name in ConfWeaving.weaving_reserved is a jar at
 * weaving/<name>.jar inside the agent jar. Every class file in a module names, by its own name,
 * the class it is woven into: its methods replace the methods of the same name and descriptor, or
 * are added, and its fields are added where the class lacks them. Its constructors and static
 * initialiser are left out, so the class keeps its own.
 */
public class WeaveMain {
	/**
	 * Replaced as a whole by load, never changed in place.
	 */
	private static HashMap<String, byte[]> weaves = new HashMap<String, byte[]>();

	public static void load() {
		StringLinkedSet modules = ConfWeaving.weaving_reserved;
		if (modules == null || modules.isEmpty())
			return;
		String jar = JarUtil.getJarFileName(WeaveMain.class);
		// Nothing is loaded unless the agent runs from a jar file.
		if (jar == null || new File(jar).isFile() == false)
			return;
		HashMap<String, byte[]> loaded = new HashMap<String, byte[]>();
		JarFile jf = null;
		try {
			jf = new JarFile(jar);
			String[] names = modules.getArray();
			for (int i = 0; i < names.length; i++) {
				JarEntry module = jf.getJarEntry("weaving/" + names[i] + ".jar");
				if (module == null) {
					Logger.println("WEAVE", "no weaving module " + names[i]);
					continue;
				}
				JarInputStream in = new JarInputStream(jf.getInputStream(module));
				try {
					JarEntry e;
					while ((e = in.getNextJarEntry()) != null) {
						String name = e.getName();
						if (name.endsWith(".class")) {
							// Keyed by internal name: "com/shop/A.class" becomes "com/shop/A",
							// matching desc.name. A later module overrides an earlier one with the
							// same class.
							loaded.put(name.substring(0, name.length() - ".class".length()), FileUtil.readAll(in));
						}
					}
				} finally {
					FileUtil.close(in);
				}
				Logger.println("WEAVE", "weaving module " + names[i]);
			}
		} catch (Throwable t) {
			// Classes read before the failure are still used, because loaded is assigned below in
			// any case.
			Logger.println("WEAVE", "weaving modules not loaded " + t, t);
		} finally {
			FileUtil.close(jf);
		}
		weaves = loaded;
	}

	public static boolean hasWeave() {
		return weaves.isEmpty() == false;
	}

	/**
	 * The class merged with its weave, or the very same array when no module names it.
	 */
	public static byte[] weaving(ClassLoader loader, byte[] classfile, ClassDesc desc) {
		byte[] weave = weaves.get(desc.name);
		if (weave == null)
			return classfile;
		final ClassReader wr = new ClassReader(weave);
		final HashMap<String, Boolean> methods = new HashMap<String, Boolean>();
		final HashMap<String, Boolean> fields = new HashMap<String, Boolean>();
		// First pass: only method signatures are needed, so code is skipped. Constructors and
		// <clinit> are left out.
		wr.accept(new ClassVisitor(IASM.API) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature, String[] exceptions) {
				if (name.startsWith("<") == false)
					methods.put(name + mdesc, Boolean.TRUE);
				return null;
			}
		}, ClassReader.SKIP_CODE);

		final ClassWriter cw = AgentTransformer.getClassWriter(desc);
		new ClassReader(classfile).accept(new ClassVisitor(IASM.API, cw) {
			@Override
			public FieldVisitor visitField(int access, String name, String fdesc, String signature, Object value) {
				// Fields are matched by name only, so a weave field with a taken name is not
				// added, whatever its type.
				fields.put(name, Boolean.TRUE);
				return super.visitField(access, name, fdesc, signature, value);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature, String[] exceptions) {
				// Returning null drops the original method. The weave's method with the same key
				// is added in visitEnd.
				if (methods.containsKey(name + mdesc))
					return null;
				return super.visitMethod(access, name, mdesc, signature, exceptions);
			}

			@Override
			public void visitEnd() {
				// The weave's members are appended before super.visitEnd closes the class. They go
				// to cw directly, so they are not recorded or filtered by this visitor. The weave
				// class carries the target's name, so its own member references already point at
				// the merged class.
				wr.accept(new ClassVisitor(IASM.API) {
					@Override
					public FieldVisitor visitField(int access, String name, String fdesc, String signature, Object value) {
						if (fields.containsKey(name))
							return null;
						return cw.visitField(access, name, fdesc, signature, value);
					}

					@Override
					public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
							String[] exceptions) {
						if (name.startsWith("<"))
							return null;
						return cw.visitMethod(access, name, mdesc, signature, exceptions);
					}
				}, ClassReader.EXPAND_FRAMES);
				super.visitEnd();
			}
		}, 0);
		return cw.toByteArray();
	}
}
