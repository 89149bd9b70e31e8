package valvadex.agent.asm.util;

import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;

/**
 * Helpers shared by the class visitors; type names are internal names with '/'.
 */
public class AsmUtil {

	public static boolean isInterface(int access) {
		return (access & Opcodes.ACC_INTERFACE) != 0;
	}

	/** e.g. ("com/shop/A", "run", "(I)V") gives "com.shop.A.run(I)V". */
	public static String makeMethodFullName(String className, String methodName, String methodDesc) {
		return className.replace('/', '.') + "." + methodName + methodDesc;
	}

	/** Whether a visitor may weave code into a method with these access flags. */
	public static boolean hasCode(int access) {
		// Abstract and native methods have no Code attribute to weave into.
		return (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0;
	}

	/** Called by woven code when a runtime call throws, so the throwable never reaches the application. */
	public static void hookError(Throwable t) {
		Logger.println("HOOK", 10, "woven call failed " + t, t);
	}

	/**
	 * Reads a class file as a resource of the loader being transformed (the system loader for
	 * bootstrap classes), without loading the class. Null when it cannot be found.
	 */
	public static ClassReader readClass(String type) {
		// A null context means a bootstrap class.
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
		InputStream in = null;
		try {
			in = loader.getResourceAsStream(type + ".class");
			if (in == null)
				return null;
			return new ClassReader(FileUtil.readAll(in));
		} catch (Throwable t) {
			return null;
		} finally {
			FileUtil.close(in);
		}
	}

	/**
	 * Keyed by type name alone. The first set computed for a name answers for that name in every
	 * loader.
	 */
	private static ConcurrentHashMap<String, HashSet<String>> supersCache = new ConcurrentHashMap<String, HashSet<String>>();

	/** Whether the class being transformed is, extends or implements type (internal names). */
	public static boolean isA(ClassDesc desc, String type) {
		if (type.equals(desc.name))
			return true;
		// supersOf includes the type itself, so a direct super class or interface matches too.
		if (desc.superName != null && supersOf(desc.superName).contains(type))
			return true;
		if (desc.interfaces != null) {
			for (int i = 0; i < desc.interfaces.length; i++) {
				if (supersOf(desc.interfaces[i]).contains(type))
					return true;
			}
		}
		return false;
	}

	/** The type with all its super classes and interfaces. */
	private static HashSet<String> supersOf(String type) {
		HashSet<String> set = supersCache.get(type);
		if (set != null)
			return set;
		set = new HashSet<String>();
		set.add(type);
		// Recursion ends at Object, which has no supertypes.
		if ("java/lang/Object".equals(type) == false) {
			ClassReader cr = readClass(type);
			// An unreadable type contributes only itself to the set.
			if (cr != null) {
				if (cr.getSuperName() != null)
					set.addAll(supersOf(cr.getSuperName()));
				String[] itfs = cr.getInterfaces();
				for (int i = 0; i < itfs.length; i++) {
					set.addAll(supersOf(itfs[i]));
				}
			}
		}
		// Two threads may build the same entry; the later put wins.
		supersCache.put(type, set);
		return set;
	}
}
