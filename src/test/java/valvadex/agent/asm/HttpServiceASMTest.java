/*
 * Checks that a servlet loaded through TransformingLoader runs each request as an HTTP
 * transaction. Hello's doGet copies the thread's trace context into the static seen field. The
 * test drives service with proxy request and response objects built by mock, then checks the
 * context's service name and that the thread holds no context afterwards.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import valvadex.agent.TransformingLoader;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class HttpServiceASMTest {
	/**
	 * Written by doGet while the request runs and read by the test after service returns; it stays
	 * null if doGet is never reached.
	 */
	public static TraceContext seen;

	public static class Hello extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) {
			seen = TraceContextManager.getLocalContext();
		}
	}

	/**
	 * Builds a proxy for the interface. setAttribute and getAttribute share a map owned by this
	 * proxy, header and parameter names are empty enumerations, and other methods answer from
	 * values by method name or else get a default by return type.
	 */
	static Object mock(Class<?> type, final Map<String, Object> values) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			Map<String, Object> attrs = new HashMap<String, Object>();

			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("setAttribute"))
					return attrs.put((String) a[0], a[1]);
				if (m.getName().equals("getAttribute"))
					return attrs.get(a[0]);
				if (m.getName().equals("getHeaderNames") || m.getName().equals("getParameterNames"))
					return Collections.enumeration(Collections.emptyList());
				if (values.containsKey(m.getName()))
					return values.get(m.getName());
				Class<?> r = m.getReturnType();
				// A proxy that returns null for a primitive return type throws
				// NullPointerException, so int, boolean and long get zero or false instead.
				return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : r == long.class ? Long.valueOf(0) : null;
			}
		});
	}

	@Test
	public void servletRequestRunsAsHttpTransaction() throws Exception {
		ClassLoader loader = new TransformingLoader("javax/servlet/http/HttpServlet").rename(Hello.class, "app/Hello");
		Servlet servlet = (Servlet) loader.loadClass("app.Hello").newInstance();
		Map<String, Object> req = new HashMap<String, Object>();
		// HttpServlet.service dispatches on getMethod, so GET sends the call to doGet.
		req.put("getMethod", "GET");
		req.put("getRequestURI", "/hello");
		req.put("getRequestURL", new StringBuffer("http://127.0.0.1/hello"));
		req.put("getRemoteAddr", "127.0.0.1");
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("getStatus", 200);

		servlet.service((HttpServletRequest) mock(HttpServletRequest.class, req),
				(HttpServletResponse) mock(HttpServletResponse.class, res));

		assertNotNull("startHttpTx bound a transaction", seen);
		assertEquals("/hello", seen.service_name);
		assertNull("endHttpTx released the thread", TraceContextManager.getLocalContext());
	}
}
