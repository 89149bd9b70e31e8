package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * Methods added at run time by hook_dyna_method_patterns, traced as MethodASM traces its own.
 */
public class DynaMethodASM extends MethodASM {

	public DynaMethodASM() {
		super(ConfHook.hook_dyna_method_patterns, START, END);
	}
}
