/*
 * Checks that WeaveMain replaces the methods of a class with those of a same-named class in a
 * module jar, stored inside the jar WeaveMain is loaded from. The test builds such a jar, holding
 * WeaveMain's class file and weaving/demo.jar with WovenGreeter renamed to app/Greeter. It then
 * runs Main in a child JVM, which weaves Greeter and prints the results of greet and other.
 */
package valvadex.agent.asm.weaving;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.ClassDesc;
import valvadex.agent.TransformingLoader;
import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.StringLinkedSet;

public class WeaveMainTest {

	public static class Greeter {
		public String greet() {
			return "plain";
		}

		public String other() {
			return "kept";
		}
	}

	public static class WovenGreeter {
		public String greet() {
			return "woven";
		}
	}

	static byte[] renamed(Class<?> c) throws Exception {
		// Both samples become app/Greeter, so the module's class and the class being woven carry
		// the same name.
		return FileUtil.readAll(new TransformingLoader().rename(c, "app/Greeter").getResourceAsStream("app/Greeter.class"));
	}

	public static class Main {
		public static void main(String[] args) throws Exception {
			ConfWeaving.weaving_reserved = new StringLinkedSet();
			// demo matches the module entry weaving/demo.jar written by the test.
			ConfWeaving.weaving_reserved.put("demo");
			WeaveMain.load();
			ClassDesc desc = new ClassDesc();
			desc.name = "app/Greeter";
			desc.version = Opcodes.V1_8;
			final byte[] b = WeaveMain.weaving(null, renamed(Greeter.class), desc);
			Object g = new ClassLoader() {
				// Defined in a field initializer because defineClass is protected and can only be
				// called from a subclass.
				Class<?> c = defineClass("app.Greeter", b, 0, b.length);
			}.c.newInstance();
			System.out.println("result=" + g.getClass().getMethod("greet").invoke(g) + " "
					+ g.getClass().getMethod("other").invoke(g));
		}
	}

	@Test
	public void moduleMethodsReplaceThoseOfTheClassTheyName() throws Exception {
		ByteArrayOutputStream module = new ByteArrayOutputStream();
		JarOutputStream m = new JarOutputStream(module);
		m.putNextEntry(new JarEntry("app/Greeter.class"));
		m.write(renamed(WovenGreeter.class));
		m.close();
		File jar = File.createTempFile("agent", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// the modules are read from the jar WeaveMain was loaded from
		out.putNextEntry(new JarEntry("valvadex/agent/asm/weaving/WeaveMain.class"));
		out.write(FileUtil.readAll(WeaveMain.class.getResourceAsStream("WeaveMain.class")));
		out.putNextEntry(new JarEntry("weaving/demo.jar"));
		out.write(module.toByteArray());
		out.close();

		// The temporary jar comes before the test's class path, so WeaveMain's class is found
		// there first.
		String run = AgentHarness.java("-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
				Main.class.getName());
		assertTrue(run, run.contains("result=woven kept"));
	}
}
