/*
 * Runs the RemoveWeaving tool in a separate JVM against a small agent jar built for each test. It
 * checks what the -l listing shows and what the -r copy leaves out. The tool reads the jar it was
 * loaded from and writes the reduced copy to an out folder next to that jar.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.util.FileUtil;

public class RemoveWeavingTest {

	/** An agent jar in a new folder, holding RemoveWeaving and the given entries. */
	private static File agentJar(String... modules) throws Exception {
		File dir = File.createTempFile("agent", "");
		dir.delete();
		dir.mkdirs();
		File jar = new File(dir, "agent.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// the tool finds its own jar from where RemoveWeaving was loaded
		out.putNextEntry(new JarEntry("valvadex/agent/setup/RemoveWeaving.class"));
		out.write(FileUtil.readAll(RemoveWeaving.class.getResourceAsStream("RemoveWeaving.class")));
		for (String m : modules) {
			out.putNextEntry(new JarEntry(m));
			// Each module entry's content is just its own name, since only the entry names matter
			// here.
			out.write(m.getBytes());
		}
		out.close();
		return jar;
	}

	@Test
	public void listsAndRemovesWeavingEntries() throws Exception {
		File jar = agentJar("weaving/tomcat9.jar", "weaving/spring-boot-2.5.jar", "weaving/mule-hana-4.5.jar");
		File dir = jar.getParentFile();
		// The built jar comes first on the class path, so RemoveWeaving loads from it rather than
		// from the test classes.
		String cp = jar.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");

		String list = AgentHarness.java("-cp", cp, RemoveWeaving.class.getName(), "-l");
		assertTrue(list, list.contains("tomcat9.jar"));
		assertTrue(list, list.contains("spring-boot-2.5.jar"));
		assertFalse("customer modules are hidden", list.contains("hana"));

		String removed = AgentHarness.java("-cp", cp, RemoveWeaving.class.getName(), "-r", "tomcat9");
		// -r tomcat9 must drop weaving/tomcat9.jar from out/agent.jar and keep the other entries,
		// including the tool's own class.
		JarFile result = new JarFile(new File(new File(dir, "out"), "agent.jar"));
		assertNull(removed, result.getEntry("weaving/tomcat9.jar"));
		assertNotNull(result.getEntry("weaving/spring-boot-2.5.jar"));
		assertNotNull(result.getEntry("valvadex/agent/setup/RemoveWeaving.class"));
		result.close();
	}

	@Test
	public void failedCopyIsNotReportedAsCreated() throws Exception {
		File jar = agentJar();
		// a file where the out folder goes, so the copy cannot be written
		new File(jar.getParentFile(), "out").createNewFile();
		String cp = jar.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path");

		String removed = AgentHarness.java("-cp", cp, RemoveWeaving.class.getName(), "-r", "tomcat9");
		// The output is checked only for the absence of the success message, not for any
		// particular error text.
		assertFalse(removed, removed.contains("created successfully"));
	}
}
