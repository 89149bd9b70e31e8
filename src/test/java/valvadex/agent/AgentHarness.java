package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Test support: runs a main class in a JVM started with this class as its agent and the agent
 * classes on the boot class path, as in production, so JDK classes are woven as they load.
 * Options are "Conf.field=value" pairs separated by ',' (String[] values separated by ';').
 */
public class AgentHarness {

	/**
	 * Runs before main in the child JVM.
	 */
	public static void premain(String options, Instrumentation inst) throws Exception {
		JavaAgent.instrumentation = inst;
		JavaAgent.openRmi(inst);
		Configure.getInstance();
		for (String kv : options.split(",")) {
			int eq = kv.indexOf('=');
			// The last '.' before '=' splits class from field:
			// "ConfHook.hook_service_patterns=a;b" sets
			// valvadex.agent.conf.ConfHook.hook_service_patterns to [a, b].
			int dot = kv.lastIndexOf('.', eq);
			Field f = Class.forName("valvadex.agent.conf." + kv.substring(0, dot)).getField(kv.substring(dot + 1, eq));
			String v = kv.substring(eq + 1);
			// Only boolean and String[] fields are handled; any other field type makes set throw.
			f.set(null, f.getType() == boolean.class ? (Object) Boolean.valueOf(v) : (Object) v.split(";"));
		}
		// Fields are set before reload so the transformer builds its visitors from these options.
		AgentTransformer t = AgentTransformer.getInstance();
		t.reload();
		// true lets this transformer also see the retransformClasses call below.
		inst.addTransformer(t, true);
		// targets the agent's own start-up may have loaded already
		List<Class<?>> loaded = new ArrayList<Class<?>>();
		// Classes loaded before addTransformer skip the transformer unless retransformed.
		for (Class<?> c : inst.getAllLoadedClasses()) {
			if ((c.getName().startsWith("java.util.concurrent.") || c.getName().startsWith("sun.rmi."))
					&& inst.isModifiableClass(c))
				loaded.add(c);
		}
		if (loaded.isEmpty() == false)
			inst.retransformClasses(loaded.toArray(new Class<?>[loaded.size()]));
	}

	/** Runs main's main() in an agent JVM and returns what it printed. */
	public static String run(Class<?> main, String options) throws Exception {
		// The jar holds only the manifest; the agent classes come from the boot class path.
		File jar = File.createTempFile("harness", ".jar");
		jar.deleteOnExit();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Premain-Class", AgentHarness.class.getName());
		// Required for premain's retransformClasses.
		mf.getMainAttributes().putValue("Can-Retransform-Classes", "true");
		mf.getMainAttributes().putValue("Can-Redefine-Classes", "true");
		new JarOutputStream(new FileOutputStream(jar), mf).close();
		String cp = System.getProperty("java.class.path");
		// The class path goes on the boot path so woven JDK classes can reach agent classes, and
		// on -cp for main.
		return java("-Xbootclasspath/a:" + cp, "-javaagent:" + jar.getAbsolutePath() + "=" + options, "-cp", cp, main.getName());
	}

	/** Runs a JVM with these arguments and returns what it printed. */
	public static String java(String... args) throws Exception {
		Process p = jvm(args).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Drains to end of stream before waiting, so a full pipe cannot stall the child.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		// Output is returned even if the child is still running after 60 seconds.
		p.waitFor(60, TimeUnit.SECONDS);
		return out.toString();
	}

	/** A JVM with these arguments, its error output merged into its output. */
	public static ProcessBuilder jvm(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String a : args)
			cmd.add(a);
		// Merged so one stream holds all the output to drain.
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}
}
