package valvadex.agent;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.SystemUtil;

/**
 * Entry class named by the agent jar's manifest (Premain-Class and Agent-Class).
 */
public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void premain(String options, Instrumentation inst) {
		// Set before start so boot can tell a launch-time load from a later attach.
		AgentBoot.pre_main_start = true;
		start(options, inst);
	}

	public static void agentmain(String options, Instrumentation inst) {
		AgentBoot.pre_main_start = false;
		start(options, inst);
	}

	private static void start(String options, Instrumentation inst) {
		instrumentation = inst;
		// Read before boot, so boot already knows whether classes can be redefined.
		AgentBoot.can_redefine = inst.isRedefineClassesSupported();
		if (SystemUtil.IS_JAVA_OVER9()) {
			openRmi(inst);
		}
		AgentBoot.boot(options);
	}

	/**
	 * The RMI hooks implement and reflect on java.rmi internals from the agent's module (the boot
	 * loader's unnamed one), which Java 9+ allows only when those packages are exported and opened to it.
	 */
	static void openRmi(Instrumentation inst) {
		try {
			// When the boot layer has no java.rmi module, nothing is opened.
			Module rmi = ModuleLayer.boot().findModule("java.rmi").orElse(null);
			if (rmi == null)
				return;
			Set<Module> agent = Collections.singleton(JavaAgent.class.getModule());
			Map<String, Set<Module>> pkgs = new HashMap<String, Set<Module>>();
			pkgs.put("sun.rmi.server", agent);
			pkgs.put("sun.rmi.transport", agent);
			pkgs.put("sun.rmi.transport.tcp", agent);
			// The same map goes in as extra exports and extra opens. Reads, uses and provides stay
			// unchanged.
			inst.redefineModule(rmi, Collections.<Module> emptySet(), pkgs, pkgs, Collections.<Class<?>> emptySet(),
					Collections.<Class<?>, List<Class<?>>> emptyMap());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
