package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Services added at run time by hook_dyna_service_patterns, traced as ServiceASM traces its own
 * (TxTrace.startTx, endTx).
 */
public class DynaServiceASM extends IASM {
	private HookPatterns patterns = new HookPatterns(ConfHook.hook_dyna_service_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new ServiceCV(cv, className, patterns, "valvadex/agent/api/trace/TxTrace");
	}

	public void reserved(ReservedSet reserved) {
	}
}
