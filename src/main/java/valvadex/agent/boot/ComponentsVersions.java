package valvadex.agent.boot;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.JavaAgent;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.ParamPack;

/**
 * The libraries this application runs with, named by their jar files ("name-1.2.3.jar"): the
 * class path and the jars of every loaded class. send() reports them as the component-version
 * ParamPack.
 */
public class ComponentsVersions {
	/**
	 * The lazy name stops at the first "-digit": "spring-core-5.3.9.jar" gives spring-core and
	 * 5.3.9; "log4j-1.2-api-2.17.jar" gives log4j and 1.2-api-2.17.
	 */
	private static final Pattern JAR = Pattern.compile("(.+?)-(\\d[\\w.\\-]*)\\.jar");
	private static final long SEARCH_INTERVAL = 60000;

	/**
	 * A TreeMap, so the pack is sent sorted by name. A later jar with the same name overwrites the
	 * version.
	 */
	private static final Map<String, String> versions = new TreeMap<String, String>();
	/**
	 * Every path is looked at once for the life of the process, whether or not it matched.
	 */
	private static final Set<String> seen = new HashSet<String>();
	private static long lastSearch = 0;

	/**
	 * Called every counter cycle; looks again only once a minute.
	 */
	public static synchronized void search() {
		long now = System.currentTimeMillis();
		// The first call always searches, since lastSearch starts at 0.
		if (now - lastSearch < SEARCH_INTERVAL)
			return;
		lastSearch = now;
		String[] cp = System.getProperty("java.class.path", "").split(File.pathSeparator);
		for (int i = 0; i < cp.length; i++) {
			add(cp[i]);
		}
		if (JavaAgent.instrumentation == null)
			return;
		Class[] loaded = JavaAgent.instrumentation.getAllLoadedClasses();
		for (int i = 0; i < loaded.length; i++) {
			try {
				CodeSource cs = loaded[i].getProtectionDomain().getCodeSource();
				// Bootstrap and generated classes may have no CodeSource or location.
				URL loc = cs == null ? null : cs.getLocation();
				if (loc != null)
					add(loc.getPath());
			} catch (Throwable t) {
			}
		}
	}

	private static void add(String path) {
		if (!seen.add(path))
			return;
		Matcher m = JAR.matcher(new File(path).getName());
		if (m.matches())
			versions.put(m.group(1), m.group(2));
	}

	/**
	 * Synchronized like search, because both use versions.
	 */
	public static synchronized void send() {
		if (versions.isEmpty())
			return;
		ParamPack p = new ParamPack();
		for (Map.Entry<String, String> e : versions.entrySet()) {
			p.put(e.getKey(), e.getValue());
		}
		DataPackSender.sendCompVer(p);
	}
}
