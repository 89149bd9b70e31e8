/*
 * Finds this process's container id and keeps it with its hash. It also publishes the id as the
 * valvadex.container system property. The id comes from ContainerConf when that is enabled and
 * leaves one set. Otherwise it is read from /proc/self/cgroup, and failing that from
 * /proc/self/mountinfo.
 */
package valvadex.agent.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Configure;
import valvadex.agent.ContainerConf;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * The id of the container this JVM runs in: from the container.conf a kube exec wrote (when
 * trace_kube_exec_container_enabled), else from the cgroup or mount paths of this process.
 */
public class KubeUtil {
	public static String container_id;
	public static int container_key;

	/**
	 * Any run of 64 lowercase hex characters on a cgroup line counts as the id.
	 */
	private static final Pattern CGROUP_ID = Pattern.compile("([0-9a-f]{64})");
	/**
	 * In mountinfo only a 64-hex name between /containers/ and a slash is taken.
	 */
	private static final Pattern MOUNT_ID = Pattern.compile("/containers/([0-9a-f]{64})/");

	public static void loadContainerId() {
		if (Configure.getInstance().trace_kube_exec_container_enabled) {
			ContainerConf.load();
			// If ContainerConf.load leaves container_id set, the /proc files are not read.
			if (container_id != null) {
				return;
			}
		}
		String id = find("/proc/self/cgroup", CGROUP_ID);
		if (id == null) {
			id = find("/proc/self/mountinfo", MOUNT_ID);
		}
		if (id != null) {
			setContainerId(id);
		}
	}

	/**
	 * Also used directly by callers; stores the id, its hash as container_key and the system
	 * property.
	 */
	public static void setContainerId(String id) {
		container_id = id;
		container_key = HashUtil.hash(id);
		System.setProperty("valvadex.container", id);
		Logger.println("KubeUtil", "containerId=" + id);
	}

	/**
	 * Returns group 1 of the first matching line, or null when the file cannot be read, no line
	 * matches or reading fails.
	 */
	private static String find(String path, Pattern p) {
		if (new File(path).canRead() == false) {
			return null;
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(path));
			String line;
			while ((line = r.readLine()) != null) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					return m.group(1);
				}
			}
		} catch (Exception e) {
			Logger.println("KubeUtil", 10, path + " " + e);
		} finally {
			// Closes the reader on every path, including the early return on a match.
			FileUtil.close(r);
		}
		return null;
	}
}
