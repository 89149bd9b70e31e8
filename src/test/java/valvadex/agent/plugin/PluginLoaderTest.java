/*
 * Checks that a plugin script under valvadex.home/plugin is compiled into an HttpServiceStart that
 * runs at the start of the next HTTP transaction. It also checks that PluginLoader.create
 * rebuilds, keeps or drops the plugin as the file changes. Servlet requests and responses are
 * dynamic proxies sharing one attribute map, so whatever the plugin sets can be read back. The
 * @After method clears the installed plugin and restores valvadex.home.
 */
package valvadex.agent.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.ref.BOOLEAN;

public class PluginLoaderTest {

	private static void write(File f, String text, long time) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// Each write sets its own fixed modification time (1000000, 2000000 and so on), so
		// rewrites within one second still differ.
		f.setLastModified(time);
	}

	private static Object servlet(Class<?> type, final Map<String, Object> attrs) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String n = m.getName();
				if (n.equals("getRequestURI")) {
					return "/hello";
				}
				if (n.equals("getRequestURL")) {
					return new StringBuffer("http://localhost/hello");
				}
				if (n.equals("getMethod")) {
					return "GET";
				}
				if (n.equals("getRemoteAddr")) {
					return "127.0.0.1";
				}
				if (n.equals("getStatus")) {
					return 200;
				}
				if (n.equals("getAttribute")) {
					return attrs.get(args[0]);
				}
				if (n.equals("setAttribute")) {
					attrs.put((String) args[0], args[1]);
				}
				return null;
			}
		});
	}

	private String oldHome = System.getProperty("valvadex.home", ".");

	@After
	public void clear() {
		PluginHttpServiceStart.plugIn = null;
		System.setProperty("valvadex.home", oldHome);
	}

	@Test
	public void httpServiceStartPluginRunsOnTheNextRequest() throws Exception {
		File home = File.createTempFile("vdx", "home");
		home.delete();
		File dir = new File(home, "plugin");
		dir.mkdirs();
		System.setProperty("valvadex.home", home.getPath());
		File f = new File(dir, "HttpServiceStart.x");

		// The three names are the ones the script text uses for the context, the request and the
		// response.
		PluginLoader loader = new PluginLoader(HttpServiceStart.class).setParamName(new String[] { "$ctx", "$req", "$res" });
		BOOLEAN modified = new BOOLEAN();
		// Before the file exists there is nothing to build, so create reports no plugin and no
		// change.
		assertNull(loader.create(null, modified));
		assertFalse(modified.value);

		write(f, "import java.util.Locale;\n\n$req.setAttribute(\"plugin\", $ctx.service_name.toUpperCase(Locale.ROOT));\n", 1000000L);
		PluginHttpServiceStart.plugIn = (HttpServiceStart) loader.create(getClass().getClassLoader(), modified);
		assertTrue(modified.value);

		Map<String, Object> attrs = new HashMap<String, Object>();
		TraceContext ctx = TxTrace.startHttpTx(new Request(servlet(HttpServletRequest.class, attrs)),
				new Response(servlet(HttpServletResponse.class, attrs)));
		TxTrace.endHttpTx(ctx, null);
		// The plugin upper-cases the service name, which is taken from the request URI /hello, and
		// stores it in the request attribute.
		assertEquals("/HELLO", attrs.get("plugin"));

		// an unchanged file keeps the plugin; a changed one is built again
		modified = new BOOLEAN();
		Object first = PluginHttpServiceStart.plugIn;
		assertSame(first, loader.create(getClass().getClassLoader(), modified));
		assertFalse(modified.value);
		write(f, "$req.setAttribute(\"plugin\", \"v2\");", 2000000L);
		assertNotSame(first, loader.create(getClass().getClassLoader(), modified));
		assertTrue(modified.value);

		// a file that does not compile, then no file, give no plugin
		write(f, "this is not java", 3000000L);
		// The BOOLEAN from the unchanged-file check is reused from here on, so only the return
		// values are checked until a new one is made.
		assertNull(loader.create(getClass().getClassLoader(), modified));
		write(f, "$req.setAttribute(\"plugin\", \"v3\");", 4000000L);
		assertTrue(loader.create(getClass().getClassLoader(), modified) instanceof HttpServiceStart);
		f.delete();
		dir.delete();
		home.delete();
		modified = new BOOLEAN();
		assertNull(loader.create(getClass().getClassLoader(), modified));
		// Removing the file after a plugin was loaded also counts as a change.
		assertTrue(modified.value);
	}
}
