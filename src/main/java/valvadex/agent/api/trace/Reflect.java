package valvadex.agent.api.trace;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective calls for the Request and Response adapters, with the looked-up methods cached per
 * class and name.
 */
class Reflect {

	static final Class<?>[] NONE = new Class[0];
	static final Class<?>[] STRING = new Class[] { String.class };
	static final Class<?>[] STRING_OBJECT = new Class[] { String.class, Object.class };
	static final Class<?>[] STRING_STRING = new Class[] { String.class, String.class };

	private static ConcurrentHashMap<String, Method> methods = new ConcurrentHashMap<String, Method>();

	/**
	 * Swallows every failure and returns null. invoke is the variant that throws.
	 */
	static Object call(Object target, String name, Class<?>[] types, Object[] args) {
		try {
			return invoke(target, name, types, args);
		} catch (Throwable t) {
			return null;
		}
	}

	static Object invoke(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
		// The key is class name, method name and parameter count, for example "a.Req#getHeader1".
		String key = target.getClass().getName() + "#" + name + types.length;
		Method m = methods.get(key);
		// classes of the same name from two web applications share the key
		if (m == null || m.getDeclaringClass().isInstance(target) == false) {
			// getMethod finds only public methods, inherited ones included.
			m = target.getClass().getMethod(name, types);
			// Lets a public method declared on a non-public implementation class be invoked.
			m.setAccessible(true);
			methods.put(key, m);
		}
		try {
			return m.invoke(target, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof Exception)
				throw (Exception) c;
			throw e;
		}
	}
}
