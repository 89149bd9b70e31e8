package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

/**
 * Entry class named by the agent jar's manifest (Premain-Class and Agent-Class).
 */
public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void premain(String options, Instrumentation inst) {
		AgentBoot.pre_main_start = true;
		start(options, inst);
	}

	public static void agentmain(String options, Instrumentation inst) {
		AgentBoot.pre_main_start = false;
		start(options, inst);
	}

	private static void start(String options, Instrumentation inst) {
		instrumentation = inst;
		AgentBoot.can_redefine = inst.isRedefineClassesSupported();
		AgentBoot.boot(options);
	}
}
