/*
 * Resolves the package agent's home directory and the settings stored under it. The access key and
 * server address come first from environment variables or system properties, and then from
 * conf/collector.conf under the home; the host id comes from conf/host.id. The home, the parsed
 * collector properties and the host id are kept in static fields, so later calls reuse them
 * instead of looking them up again. Lookups that fail fall back quietly to empty, null or default
 * values instead of throwing.
 */
package valvadex.agent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valvadex.util.FileUtil;
import valvadex.util.SocketAddr;
import valvadex.util.StringUtil;

/**
 * Package Agent 에서 사용되는 Configuration 의 정의.
 */
public class PkgConfig {
	private static final String FILE_HOST_ID = "conf/host.id";
	private static final String FILE_COLLECTOR_CONF = "conf/collector.conf";
	/**
	 * Null means not yet resolved; an empty string means no home was found, and that result is
	 * cached too.
	 */
	private static String valvadexPkgHome;
	private static Properties access;
	private static String host_id;

	public static String getHomeDir() {
		try {
			if (valvadexPkgHome != null)
				return valvadexPkgHome;
			// The valvadex.pkg.home system property wins over the VALVADEX_PKG_HOME environment
			// variable.
			String dir = System.getProperty("valvadex.pkg.home");
			if (dir != null) {
				valvadexPkgHome = dir;
				return dir;
			}

			dir = System.getenv("VALVADEX_PKG_HOME");
			if (dir != null) {
				valvadexPkgHome = dir;
				return dir;
			}
		} catch (Throwable e) {
		}
		valvadexPkgHome = "";
		return valvadexPkgHome;
	}

	public static boolean isPkgAgent() {
		String pkg = getHomeDir();
		return StringUtil.isNotEmpty(pkg);
	}

	public static String getAccessKey() {
		String v = getEnv("VALVADEX_ACCESSKEY", "valvadex.accesskey");
		if (v != null) {
			return v;
		}
		PkgConfig.initAccess();
		return StringUtil.trim(access.getProperty("accesskey"));
	}

	private static String getEnv(String env, String prop) {
		// The environment variable is checked before the system property, the reverse of the order
		// getHomeDir uses.
		String v = System.getenv(env);
		if (v != null) {
			return v;
		}
		return System.getProperty(prop);
	}

	private static String getServerAddr() {
		String v = getEnv("VALVADEX_SERVER_ADDRESS", "valvadex.server.address");
		if (v != null) {
			return v;
		}
		PkgConfig.initAccess();

		// The file may use either key, address or addr; address is tried first.
		String addr = StringUtil.trim(access.getProperty("address"));
		if (addr != null)
			return addr;
		return StringUtil.trim(access.getProperty("addr"));
	}

	public static SocketAddr getServerSocketAddr(String defaultHost, int defaultPort) {
		String addr = getServerAddr();
		if (addr == null) {
			return new SocketAddr(defaultHost, defaultPort);
		}
		try {
			int x = addr.indexOf(':');
			if (x < 0) {
				return new SocketAddr(addr, defaultPort);
			} else {
				return new SocketAddr(addr.substring(0, x), Integer.parseInt(addr.substring(x + 1)));
			}
		} catch (Exception e) {
			return new SocketAddr(defaultHost, defaultPort);
		}
	}

	private static void initAccess() {
		// The file is loaded at most once. A missing file or a failed load still stores a
		// Properties object, so callers can use access afterwards.
		if (PkgConfig.access == null) {
			String home = PkgConfig.getHomeDir();
			File file = new File(home, FILE_COLLECTOR_CONF);
			Properties p = new Properties();
			if (file.exists()) {
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(file));
					p.load(in);
				} catch (Exception t) {
				} finally {
					FileUtil.close(in);
				}
			}
			PkgConfig.access = p;
		}
	}

	public static String getHostId() {
		if (StringUtil.isNotEmpty(host_id)) {
			return host_id;
		}

		if (!PkgConfig.isPkgAgent()) {
			return null;
		}

		try {
			String pkgHome = PkgConfig.getHomeDir();
			File hostIdFile = new File(pkgHome, FILE_HOST_ID);
			String uuid = "";

			// An absent or zero-length file returns null without caching anything, so the file is
			// checked again on the next call.
			if (!hostIdFile.exists() || hostIdFile.length() == 0)
				return null;

			byte[] bytes = FileUtil.readAll(hostIdFile);
			if (bytes != null) {
				// The raw bytes are decoded with the platform default charset and are not trimmed.
				uuid = new String(bytes);
			}
			host_id = uuid;
		} catch (Exception t) {
		}
		return host_id;
	}
}
