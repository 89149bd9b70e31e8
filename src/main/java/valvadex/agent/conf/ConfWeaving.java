/*
 * Holds the agent's static weaving flags read from Configure and builds the set of weaving module
 * names to apply. apply rebuilds that set on its first five calls through getStringWeavingSet,
 * which splits the "weaving" value, normalizes each entry and sends it to a handler by prefix. A
 * Spring Boot entry calls a load method that sets the version flag and its related library flags,
 * each overridable by its own key, then adds a name for each flag that resolved true. Only the
 * first recognized Spring Boot entry is applied. The load methods write shared static flags such
 * as tomcat9 and reactor-kafka, so the last load call decides them.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.HashUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class ConfWeaving {
	/**
	 * Set built by apply; null until first assigned, which apply does on its early calls.
	 */
	public static StringLinkedSet weaving_reserved = null;

	public static boolean weaving_plugin_enabled = true;
	public static boolean weaving_field_v2_enabled = false;
	public static boolean weaving_field_debug_enabled = false;
	public static boolean weaving_ignore_compile_version_enabled = true;

	public static boolean weaving_springboot2_1_enabled = false;

	public static boolean weaving_springboot2_5_enabled = false;
	/**
	 * Static initializers run in textual order while every Spring Boot flag is still false, so
	 * this and each derived flag below start false and only take real values when a load method
	 * runs.
	 */
	public static boolean weaving_mongodb4_0_3_enabled = weaving_springboot2_5_enabled;

	public static boolean weaving_springboot2_7_enabled = false;
	public static boolean weaving_mongodb4_4_enabled = weaving_springboot2_7_enabled;

	public static boolean weaving_rxjava2_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled;
	public static boolean weaving_tomcat9_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot2_1_enabled;

	public static boolean weaving_springboot3_0_enabled = false;
	public static boolean weaving_springboot3_2_enabled = false;
	public static boolean weaving_springboot4_0_enabled = false;

	public static boolean weaving_lettuce6_2_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_mongodb4_8_enabled = weaving_springboot3_0_enabled;

	public static boolean weaving_reactor_kafka1_3_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_rxjava3_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;
	public static boolean weaving_tomcat10_enabled = weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;


	public static boolean weaving_springboot_executor_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled
			|| weaving_springboot3_0_enabled || weaving_springboot3_2_enabled;

	public static boolean weaving_undertow2_3_0_enabled = false;
	public static boolean weaving_undertow2_3_attachKey_enabled = false;

	public static boolean weaving_mule4_5_enabled = false;
	public static boolean weaving_mule_http4_5_enabled = false;

	public static boolean weaving_rabbitmq_enabled = false;
	public static boolean weaving_spring_rabbitmq_enabled = false;

	public static boolean weaved = false;
	/**
	 * Countdown of how many more apply calls may rebuild the reserved set.
	 */
	public static int readWeaveCount = 5;

	public static void apply(Configure conf) {
		// The post-decrement compares the old value, so starting from 5 the rebuild runs on the
		// first five calls and is skipped from the sixth on, while the flags below are reread on
		// every call.
		if (readWeaveCount-- > 0) {
			// The older key's value is the default when "weaving" is not set.
			String weaving_old_conf = conf.getValue("weaving_reserved", "");
			StringLinkedSet weavingSet = getStringWeavingSet(conf, "weaving", weaving_old_conf, ",");
			weaving_reserved = weavingSet;
			// A non-empty reactor pattern setting adds the reactor module even if the weaving list
			// did not name it.
			if (StringUtil.isNotEmpty(conf.getValue("hook_service_reactor_patterns")) ) {
				weaving_reserved.put("bci-reactor-1.0");
			}
			weaving_undertow2_3_0_enabled  = conf.getBoolean("weaving_undertow2_3_0_enabled", false);
			weaving_undertow2_3_attachKey_enabled =  conf.getBoolean("weaving_undertow2_3_attachKey_enabled",false);
			weaved = true;
		}

		weaved = conf.getBoolean("weaved", false);

		weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
		weaving_field_v2_enabled = conf.getBoolean("weaving_field_v2_enabled", false);
		weaving_field_debug_enabled = conf.getBoolean("weaving_field_debug_enabled", false);
		weaving_ignore_compile_version_enabled = conf.getBoolean( "weaving_ignore_compile_version_enabled", true);
	}

	/**
	 * The version flag defaults to on, and tomcat9 defaults to whatever that flag resolved to, so
	 * setting the version key false also turns tomcat9 off unless tomcat9 is set explicitly.
	 */
	public static void loadSpringBoot2_1(Configure conf, boolean on) {
		weaving_springboot2_1_enabled = conf.getBoolean("weaving_springboot2_1_enabled", on);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_1_enabled);
	}

	/**
	 * Same pattern: every related flag defaults to the resolved 2.5 flag; reactor-kafka, rxjava2,
	 * tomcat9 and executor are shared with other versions, so a later load call overwrites them.
	 */
	public static void loadSpringBoot2_5(Configure conf, boolean on) {
		weaving_springboot2_5_enabled = conf.getBoolean("weaving_springboot2_5_enabled", on);
		weaving_mongodb4_0_3_enabled = conf.getBoolean("weaving_mongodb4_0_3_enabled", weaving_springboot2_5_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled",
				weaving_springboot2_5_enabled);
		weaving_rxjava2_enabled = conf.getBoolean("weaving_rxjava2_enabled", weaving_springboot2_5_enabled);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_5_enabled);

		weaving_springboot_executor_enabled = conf.getBoolean( "weaving_springboot_executor_enabled",
				weaving_springboot2_5_enabled);
	}

	/**
	 * Same as 2.5, but with mongodb-4.4 instead of mongodb-4.0.3.
	 */
	public static void loadSpringBoot2_7(Configure conf, boolean on) {
		weaving_springboot2_7_enabled = conf.getBoolean("weaving_springboot2_7_enabled", on);

		weaving_mongodb4_4_enabled = conf.getBoolean("weaving_mongodb4_4_enabled", weaving_springboot2_7_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled",
				weaving_springboot2_7_enabled);
		weaving_rxjava2_enabled = conf.getBoolean("weaving_rxjava2_enabled", weaving_springboot2_7_enabled);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_7_enabled);

		weaving_springboot_executor_enabled = conf.getBoolean( "weaving_springboot_executor_enabled",
				weaving_springboot2_7_enabled);
	}

	/**
	 * Besides the flags shared with 3.2, this version also defaults mongodb-4.8 to its own flag.
	 */
	public static void loadSpringBoot3_0(Configure conf, boolean on) {
		weaving_springboot3_0_enabled = conf.getBoolean("weaving_springboot3_0_enabled", on);

		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_0_enabled);
		weaving_mongodb4_8_enabled = conf.getBoolean("weaving_mongodb4_8_enabled", weaving_springboot3_0_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled",
				weaving_springboot3_0_enabled);
		weaving_rxjava3_enabled = conf.getBoolean("weaving_rxjava3_enabled", weaving_springboot3_0_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_0_enabled);

		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot3_0_enabled);
	}

	/**
	 * Differs from 3.0 only in leaving the mongodb-4.8 flag untouched.
	 */
	public static void loadSpringBoot3_2(Configure conf, boolean on) {
		weaving_springboot3_2_enabled = conf.getBoolean("weaving_springboot3_2_enabled", on);

		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_2_enabled);

		weaving_reactor_kafka1_3_enabled = conf.getBoolean("weaving_reactor_kafka1_3_enabled", weaving_springboot3_2_enabled);
		weaving_rxjava3_enabled = conf.getBoolean("weaving_rxjava3_enabled", weaving_springboot3_2_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_2_enabled);

		weaving_springboot_executor_enabled = conf.getBoolean("weaving_springboot_executor_enabled", weaving_springboot3_2_enabled);
	}

	/**
	 * Sets only its own flag; no library flags follow from it.
	 */
	public static void loadSpringBoot4_0(Configure conf, boolean on) {
		weaving_springboot4_0_enabled = conf.getBoolean("weaving_springboot4_0_enabled", on);
	}

	/**
	 * After the two flags, it registers hashes of two Mule paths in the trace ignore set and turns
	 * off two ConfHook flags, whatever on is and however the flags resolve.
	 */
	public static void loadMule4_5(Configure conf, boolean on) {
		weaving_mule4_5_enabled = conf.getBoolean("weaving_mule4_5_enabled", on);
		weaving_mule_http4_5_enabled = conf.getBoolean("weaving_mule_http4_5_enabled", on);

		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/domains"));
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/applications"));

		ConfHook.hook_http_default_enabled = false;
		ConfHook.hook_db_native_enabled = false;
	}


	public static void loadSpringRabbitMQ(Configure conf, boolean on) {
		weaving_spring_rabbitmq_enabled = conf.getBoolean("weaving_spring_rabbitmq_enabled", on);
		// RabbitMQ defaults to the resolved Spring RabbitMQ flag.
		weaving_rabbitmq_enabled = conf.getBoolean("weaving_rabbitmq_enabled", weaving_spring_rabbitmq_enabled);
	}



	/**
	 * Loading flags is a side effect of building the set. A null token array yields an empty set,
	 * and any Throwable is logged and the entries added so far are returned.
	 */
	public static StringLinkedSet getStringWeavingSet(Configure conf, String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] values = StringUtil.tokenizer(conf.getValue(key, defaultValue), deli);
			if (values == null) {
				return set;
			}
			// Becomes true once a Spring Boot entry is applied; later Spring Boot entries of any
			// major version are then neither loaded nor added.
			boolean hasSpringOption = false;
			for (int i = 0; i < values.length; i++) {
				values[i] = StringUtil.trimToEmpty(values[i]);
				if (values[i].isEmpty()) {
					continue;
				}
				// With "spring-boot-2.7.x, redis, spring-boot-3.0" and no overriding keys, the
				// first entry becomes spring-boot-2.7 and adds spring-boot-2.7, mongodb-4.4,
				// reactor-kafka-1.3, rxjava2, tomcat9 and spring-boot-executor; redis is kept
				// verbatim; spring-boot-3.0 is skipped.
				values[i] = normalizeVersion(values[i]);
				if (values[i].startsWith("spring-boot-2")) {
					hasSpringOption = processSpringBoot2Versions(conf, set, values[i], hasSpringOption);
				} else if (values[i].startsWith("spring-boot-3")) {
					hasSpringOption = processSpringBoot3Versions(conf, set, values[i], hasSpringOption);
				} else if (values[i].startsWith("spring-boot-4")) {
					hasSpringOption = processSpringBoot4Versions(conf, set, values[i], hasSpringOption);
				} else {
					// Entries starting with "spring-rabbitmq" go to the RabbitMQ handler; all
					// others go to the generic handler.
					if(values[i].startsWith("spring-rabbitmq")) {
						hasSpringOption = processSpringRabbitMQ(conf, set, values[i], hasSpringOption);
					} else {
						hasSpringOption = processOtherVersions(conf, set, values[i], hasSpringOption);
					}
				}
			}
		} catch (Throwable t) {
			Logger.println("Weaving", t);
		}
		return set;
	}

	/**
	 * Only two exact spellings are rewritten; "spring-boot-2.5.x", for example, comes back
	 * unchanged, matches no version below and is dropped.
	 */
	private static String normalizeVersion(String version) {
		if (!version.endsWith("x")) {
			return version;
		}
		if (version.equals("spring-boot-2.7.x")) {
			return "spring-boot-2.7";
		}
		if (version.equals("spring-boot-3.x")) {
			return "spring-boot-3.0";
		}
		return version;
	}

	/**
	 * Only 2.1, 2.5 and 2.7 match exactly; any other spring-boot-2 entry is dropped without
	 * changing hasSpringOption.
	 */
	private static boolean processSpringBoot2Versions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-boot-2.1".equals(version)) {
			if (hasSpringOption) {
				return hasSpringOption;
			}
			// Passing true enables the version unless its key says false; the name is added only
			// if the flag resolved true, but true is still returned, so later Spring Boot entries
			// are skipped either way.
			loadSpringBoot2_1(conf, true);
			if (weaving_springboot2_1_enabled) {
				set.put(version);
			}
			// 2.1 adds tomcat9 but none of the common Spring Boot 2 modules.
			if (weaving_tomcat9_enabled) {
				set.put("tomcat9");
			}
			return true;
		} else if ("spring-boot-2.5".equals(version)) {
			if (hasSpringOption) {
				return hasSpringOption;
			}
			loadSpringBoot2_5(conf, true);
			addSpringBoot2_5Dependencies(set, version);
			return true;
		} else if ("spring-boot-2.7".equals(version)) {
			if (hasSpringOption) {
				return hasSpringOption;
			}
			loadSpringBoot2_7(conf, true);
			addSpringBoot2_7Dependencies(set, version);
			return true;
		}
		return hasSpringOption;
	}

	private static boolean processSpringBoot3Versions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-boot-3.0".equals(version)) {
			if (hasSpringOption) {
				return hasSpringOption;
			}
			loadSpringBoot3_0(conf, true);
			addSpringBoot3_0Dependencies(set, version);
			return true;
		} else if ("spring-boot-3.2".equals(version)) {
			if (hasSpringOption) {
				return hasSpringOption;
			}
			loadSpringBoot3_2(conf, true);
			addSpringBoot3_2Dependencies(set, version);
			return true;
		}
		return hasSpringOption;
	}

	private static boolean processSpringBoot4Versions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-boot-4.0".equals(version)) {
			if (hasSpringOption) {
				return hasSpringOption;
			}
			loadSpringBoot4_0(conf, true);
			addSpringBoot4_0Dependencies(set, version);
			return true;
		}
		return hasSpringOption;
	}

	/**
	 * Passes hasSpringOption through unchanged because these entries are not a Spring Boot choice;
	 * "mule-4.5" loads Mule flags and may add two names, and anything else is kept verbatim.
	 */
	private static boolean processOtherVersions(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("mule-4.5".equals(version)) {
			loadMule4_5(conf, true);
			if (weaving_mule4_5_enabled) {
				set.put(version);
			}
			if (weaving_mule_http4_5_enabled) {
				set.put("mule-http-4.5");
			}
		} else {
			set.put(version);
		}
		return hasSpringOption;
	}

	/**
	 * Only the exact name loads flags and may add "rabbitmq"; an entry such as "spring-rabbitmq-2"
	 * is kept verbatim with no flags loaded.
	 */
	private static boolean processSpringRabbitMQ(Configure conf, StringLinkedSet set, String version, boolean hasSpringOption) {
		if ("spring-rabbitmq".equals(version)) {
			loadSpringRabbitMQ(conf, true);
			if (weaving_spring_rabbitmq_enabled) {
				set.put(version);
			}
			if (weaving_rabbitmq_enabled) {
				set.put("rabbitmq");
			}
		} else {
			set.put(version);
		}
		return hasSpringOption;
	}

	/**
	 * Names are added only for flags that resolved true, so a key set false omits just that
	 * module.
	 */
	private static void addSpringBoot2_5Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot2_5_enabled) {
			set.put(version);
		}
		if (weaving_mongodb4_0_3_enabled) {
			set.put("mongodb-4.0.3");
		}
		addCommonSpringBoot2Dependencies(set);
	}

	private static void addSpringBoot2_7Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot2_7_enabled) {
			set.put(version);
		}
		if (weaving_mongodb4_4_enabled) {
			set.put("mongodb-4.4");
		}
		addCommonSpringBoot2Dependencies(set);
	}

	private static void addSpringBoot3_0Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot3_0_enabled) {
			set.put(version);
		}
		if (weaving_mongodb4_8_enabled) {
			set.put("mongodb-4.8");
		}
		if (weaving_lettuce6_2_enabled) {
			set.put("lettuce-6.2");
		}
		addCommonSpringBoot3Dependencies(set);
	}

	private static void addSpringBoot3_2Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot3_2_enabled) {
			set.put(version);
		}
		if (weaving_lettuce6_2_enabled) {
			set.put("lettuce-6.2");
		}
		addCommonSpringBoot3Dependencies(set);
	}

	/**
	 * No common modules follow from 4.0.
	 */
	private static void addSpringBoot4_0Dependencies(StringLinkedSet set, String version) {
		if (weaving_springboot4_0_enabled) {
			set.put(version);
		}
	}

	/**
	 * Shared by 2.5 and 2.7; it reads the shared flags as left by the latest load call.
	 */
	private static void addCommonSpringBoot2Dependencies(StringLinkedSet set) {
		if (weaving_reactor_kafka1_3_enabled) {
			set.put("reactor-kafka-1.3");
		}
		if (weaving_rxjava2_enabled) {
			set.put("rxjava2");
		}
		if (weaving_tomcat9_enabled) {
			set.put("tomcat9");
		}
		if (weaving_springboot_executor_enabled) {
			set.put("spring-boot-executor");
		}
	}

	/**
	 * Shared by 3.0 and 3.2; it adds tomcat10 and rxjava3 instead of tomcat9 and rxjava2.
	 */
	private static void addCommonSpringBoot3Dependencies(StringLinkedSet set) {
		if (weaving_reactor_kafka1_3_enabled) {
			set.put("reactor-kafka-1.3");
		}
		if (weaving_rxjava3_enabled) {
			set.put("rxjava3");
		}
		if (weaving_tomcat10_enabled) {
			set.put("tomcat10");
		}
		if (weaving_springboot_executor_enabled) {
			set.put("spring-boot-executor");
		}
	}

	/**
	 * Keeps the first spring-boot-2 or spring-boot-3 entry in array order, removes later ones and
	 * every entry starting with "webflux"; spring-boot-4 entries are not counted. Failures are
	 * logged and the set is returned.
	 */
	private static StringLinkedSet checkWeavingSet(StringLinkedSet weaving_reserved) {
		try {
			if (weaving_reserved == null || weaving_reserved.isEmpty()) {
				return weaving_reserved;
			}
			String[] weavingArray = weaving_reserved.getArray();
			int sbcnt = 0;

			for (int i = 0; i < weavingArray.length; i++) {
				if (weavingArray[i].startsWith("spring-boot-2") || weavingArray[i].startsWith("spring-boot-3")) {
					// Only the first match sees 0 here, so for [spring-boot-2.7, spring-boot-3.0]
					// 2.7 stays and 3.0 is removed.
					if (sbcnt++ > 0) {
						weaving_reserved.remove(weavingArray[i]);
					}
				}
				if (weavingArray[i].startsWith("webflux")) {
					weaving_reserved.remove(weavingArray[i]);
				}
			}
		} catch (Throwable t) {
			Logger.println("Weaving", t);
		}
		return weaving_reserved;
	}

}
