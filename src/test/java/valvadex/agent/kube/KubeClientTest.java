/*
 * Checks KubeClient.pick on a pod JSON document: which container status it chooses and the bare id
 * it returns.
 */
package valvadex.agent.kube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KubeClientTest {

	// A restarted container also names its old id under lastState; the current one comes last.
	@Test
	public void picksCurrentIdOfNamedContainer() {
		String pod = "{\"spec\":{\"containers\":[{\"name\":\"app\"}]},\"status\":{\"containerStatuses\":["
				+ "{\"name\":\"sidecar\",\"state\":{\"running\":{}},\"containerID\":\"containerd://aaa111\"},"
				+ "{\"name\":\"app\",\"lastState\":{\"terminated\":{\"containerID\":\"containerd://bbb222\"}},"
				+ "\"ready\":true,\"containerID\":\"containerd://ccc333\"}]}}";
		assertEquals("ccc333", KubeClient.pick(pod, "app"));
		assertEquals("aaa111", KubeClient.pick(pod, null));
		assertNull(KubeClient.pick(pod, "other"));
		assertNull(KubeClient.pick("{\"status\":{\"phase\":\"Pending\"}}", null));
	}
}
