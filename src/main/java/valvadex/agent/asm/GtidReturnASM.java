package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The return value of a method named by hook_gtid_return_patterns becomes the global transaction
 * id of the current transaction (TraceCapture.gtid).
 */
public class GtidReturnASM extends PatternASM {

	public GtidReturnASM() {
		super(ConfHook.hook_gtid_return_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return returnValue(mv, access, className, name, desc, GtidArgsASM.GTID, null);
	}
}
