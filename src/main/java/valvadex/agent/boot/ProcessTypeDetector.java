/*
 * Tries three sources in a fixed order and returns the code paired with the first match. The
 * sources are set system properties, then substrings of the sun.java.command line, then exact
 * names among the loaded classes.
 */
package valvadex.agent.boot;

import valvadex.agent.JavaAgent;

/**
 * Finds the server type (a JavaTypeEnum code) from system properties, the start command and,
 * for embedded servers, the classes loaded so far. 0 when nothing is recognised yet.
 */
public class ProcessTypeDetector {
	/**
	 * Each row pairs a key with its JavaTypeEnum index; for example, 1 is TOMCAT and 14 is
	 * UNDERTOW.
	 */
	private static final Object[][] PROPERTIES = { { "catalina.base", 1 }, { "jboss.home.dir", 2 }, { "weblogic.Name", 3 },
			{ "was.install.root", 4 }, { "osgi.framework", 5 }, { "jetty.home", 6 }, { "jeus.home", 7 }, { "resin.home", 8 },
			{ "valvadex.undertow.version", 14 } };

	private static final Object[][] COMMANDS = { { "org.apache.catalina.startup.Bootstrap", 1 }, { "org.jboss.modules", 2 },
			{ "jboss-modules.jar", 2 }, { "weblogic.Server", 3 }, { "com.ibm.ws.", 4 }, { "org.eclipse.osgi", 5 },
			{ "org.eclipse.jetty", 6 }, { "jeus.server", 7 }, { "com.caucho.", 8 }, { "org.apache.spark", 9 },
			{ "org.apache.hadoop", 10 }, { "kafka.Kafka", 11 }, { "org.apache.zookeeper", 12 },
			{ "org.springframework.boot.loader", 13 } };

	private static final Object[][] CLASSES = { { "org.apache.catalina.startup.Tomcat", 1 },
			{ "org.eclipse.jetty.server.Server", 6 }, { "io.undertow.Undertow", 14 },
			{ "org.springframework.boot.SpringApplication", 13 } };

	public static int findType() {
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (System.getProperty((String) PROPERTIES[i][0]) != null)
				return (Integer) PROPERTIES[i][1];
		}
		String cmd = System.getProperty("sun.java.command", "");
		for (int i = 0; i < COMMANDS.length; i++) {
			if (cmd.indexOf((String) COMMANDS[i][0]) >= 0)
				return (Integer) COMMANDS[i][1];
		}
		// Without instrumentation the loaded classes cannot be listed, so only the first two
		// sources count.
		if (JavaAgent.instrumentation == null)
			return 0;
		Class[] loaded = JavaAgent.instrumentation.getAllLoadedClasses();
		// The outer loop runs over CLASSES, so table order decides ties: an app with both Tomcat
		// and SpringApplication loaded gives 1, not 13.
		for (int i = 0; i < CLASSES.length; i++) {
			for (int j = 0; j < loaded.length; j++) {
				if (loaded[j].getName().equals(CLASSES[i][0]))
					return (Integer) CLASSES[i][1];
			}
		}
		return 0;
	}
}
