package valvadex.agent.boot;

import java.util.Arrays;
import java.util.List;

/**
 * Process types found by ProcessTypeDetector, indexed by their code. 0 is a plain Java process.
 */
public class JavaTypeEnum {
	/**
	 * The index is the type code used by ProcessTypeDetector, e.g. 13 is SPRINGBOOT. shortNames
	 * must keep the same positions.
	 */
	public static final List<String> values = Arrays.asList("AP", "TOMCAT", "JBOSS", "WEBLOGIC", "WEBSPHERE", "OSGI",
			"JETTY", "JEUS", "RESIN", "SPARK", "HADOOP", "KAFKA", "ZOOKEEPER", "SPRINGBOOT", "UNDERTOW");

	/**
	 * Short forms used for {type} in agent names, in the order of values.
	 */
	private static final List<String> shortNames = Arrays.asList("java", "tc", "jb", "wl", "ws", "osgi", "jetty", "jeus",
			"resin", "spark", "hadoop", "kafka", "zk", "boot", "undertow");

	public static String getNameByType(int type) {
		// An unknown code falls back to "AP".
		if (type < 0 || type >= values.size())
			return values.get(0);
		return values.get(type);
	}

	/**
	 * A name that is not one of values (a type the user set) is returned as given.
	 */
	public static String getShortName(String typeName) {
		int i = values.indexOf(typeName);
		return i < 0 ? typeName : shortNames.get(i);
	}
}
