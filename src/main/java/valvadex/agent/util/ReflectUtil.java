package valvadex.agent.util;

public class ReflectUtil {
	/**
	 * Calls the no-argument getter and returns its number, or -1 when the object has no such
	 * method or the call fails. The JDK's MXBean classes cannot be called from outside their
	 * module, so the method is also tried through each interface the class implements.
	 */
	public static long getLong(Object target, String methodName) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			long v = call(c, target, methodName);
			// -1 also marks failure, so a getter that really returns -1 is tried further and the
			// result is -1 either way.
			if (v != -1)
				return v;
			// Only interfaces declared directly on each class are tried, not their
			// super-interfaces.
			Class<?>[] ifs = c.getInterfaces();
			for (int i = 0; i < ifs.length; i++) {
				v = call(ifs[i], target, methodName);
				if (v != -1)
					return v;
			}
		}
		return -1;
	}

	private static long call(Class<?> type, Object target, String methodName) {
		try {
			// A result that is not a Number fails the cast and counts as -1.
			return ((Number) type.getMethod(methodName).invoke(target)).longValue();
		} catch (Throwable t) {
			return -1;
		}
	}
}
