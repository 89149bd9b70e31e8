/*
 * Checks that ContainerConf.main writes a container id under the valvadex.home directory and that
 * KubeUtil.loadContainerId reads it back into its id, its hash key and the valvadex.container
 * property. reset() clears these static fields and properties afterwards.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.tools.KubeUtil;
import valvadex.util.HashUtil;

public class ContainerConfTest {

	@After
	public void reset() {
		System.clearProperty("valvadex.home");
		System.clearProperty("valvadex.container");
		Configure.getInstance().trace_kube_exec_container_enabled = false;
		KubeUtil.container_id = null;
		KubeUtil.container_key = 0;
	}

	// As a kube exec runs it, then as the agent reads it back through KubeUtil.loadContainerId.
	@Test
	public void mainWritesIdThatLoadReadsBack() throws Exception {
		// createTempFile only reserves a unique name; deleting the file and making a directory in
		// its place gives a fresh home.
		File dir = File.createTempFile("valvadex", "home");
		dir.delete();
		dir.mkdirs();
		System.setProperty("valvadex.home", dir.getPath());
		Configure.getInstance().trace_kube_exec_container_enabled = true;

		// ids of 5 characters or fewer are ignored
		ContainerConf.main(new String[] { "abcde", dir.getPath() + "/valvadex.agent.jar" });
		// Nothing was written for the short id, so loading leaves container_id null.
		ContainerConf.load();
		assertNull(KubeUtil.container_id);

		// A ten-character id passes the length check and leaves container.conf in the home
		// directory.
		ContainerConf.main(new String[] { "3f2a9c1d7e", dir.getPath() + "/valvadex.agent.jar" });
		assertEquals(true, new File(dir, "container.conf").exists());
		KubeUtil.loadContainerId();
		assertEquals("3f2a9c1d7e", KubeUtil.container_id);
		assertEquals(HashUtil.hash("3f2a9c1d7e"), KubeUtil.container_key);
		assertEquals("3f2a9c1d7e", System.getProperty("valvadex.container"));
	}
}
