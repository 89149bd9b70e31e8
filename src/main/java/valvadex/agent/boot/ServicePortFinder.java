/*
 * Tries JMX first and falls back to /proc only when JMX yields no positive port. The /proc path
 * collects the socket inodes this process holds open. It then scans the IPv4 and IPv6 TCP tables
 * for listening rows that own those inodes and keeps the smallest port.
 */
package valvadex.agent.boot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.util.FileUtil;

/**
 * Finds the port this process serves on: the HTTP connector a servlet container registers in
 * JMX, or else (Linux) the lowest port a socket of this process listens on, from /proc.
 * 0 when none is found.
 */
public class ServicePortFinder {

	public static int search(int type) {
		int port = searchJmx();
		if (port > 0)
			return port;
		return searchProc();
	}

	private static int searchJmx() {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> names = server.queryNames(new ObjectName("*:type=Connector,*"), null);
			for (Iterator<ObjectName> it = names.iterator(); it.hasNext();) {
				ObjectName name = it.next();
				Object protocol = server.getAttribute(name, "protocol");
				// AJP connectors are skipped so that the HTTP port is reported; the first
				// remaining positive port wins.
				if (protocol != null && protocol.toString().toUpperCase().indexOf("AJP") >= 0)
					continue;
				Object port = server.getAttribute(name, "port");
				if (port instanceof Number && ((Number) port).intValue() > 0)
					return ((Number) port).intValue();
			}
		} catch (Throwable t) {
		}
		return 0;
	}

	private static int searchProc() {
		File[] fds = new File("/proc/self/fd").listFiles();
		if (fds == null)
			return 0;
		Set<String> inodes = new HashSet<String>();
		for (int i = 0; i < fds.length; i++) {
			try {
				String link = Files.readSymbolicLink(fds[i].toPath()).toString();
				// A socket link reads socket:[inode], so dropping the 8-character prefix and the
				// closing bracket leaves the inode number as text.
				if (link.startsWith("socket:["))
					inodes.add(link.substring(8, link.length() - 1));
			} catch (Throwable t) {
			}
		}
		int port = Math.min(listenPort("/proc/self/net/tcp", inodes), listenPort("/proc/self/net/tcp6", inodes));
		// Integer.MAX_VALUE means neither table had a match.
		return port == Integer.MAX_VALUE ? 0 : port;
	}

	/**
	 * Lines read: "sl local_address(hex ip:hex port) rem_address st(0A = LISTEN) ... inode".
	 */
	private static int listenPort(String table, Set<String> inodes) {
		// The scan starts at Integer.MAX_VALUE so that Math.min works. A read error stops the scan
		// but keeps the smallest port found so far.
		int port = Integer.MAX_VALUE;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(table));
			in.readLine();
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				// Field 3 is the state (0A means listening) and field 9 is the inode; rows with
				// fewer fields are skipped.
				if (f.length > 9 && f[3].equals("0A") && inodes.contains(f[9])) {
					String local = f[1];
					// The port is the hex after the colon; for example, 0100007F:1F90 gives 8080.
					port = Math.min(port, Integer.parseInt(local.substring(local.indexOf(':') + 1), 16));
				}
			}
		} catch (Throwable t) {
		} finally {
			FileUtil.close(in);
		}
		return port;
	}
}
