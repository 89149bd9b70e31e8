/*
 * Weaves the same way as ServiceASM, through the shared ServiceCV, but is driven by
 * hook_service_background_patterns and uses TxTraceBackground as the owner of startTx and endTx.
 * Matched methods therefore open background transactions instead of service ones.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Methods named by hook_service_background_patterns run as background transactions
 * (TxTraceBackground.startTx, endTx).
 */
public class ServiceBackgroundASM extends IASM {
	private HookPatterns patterns = new HookPatterns(ConfHook.hook_service_background_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new ServiceCV(cv, className, patterns, "valvadex/agent/api/trace/TxTraceBackground");
	}

	public void reserved(ReservedSet reserved) {
		// targets come from hook_service_background_patterns
	}
}
