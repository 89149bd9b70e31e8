package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * A method named by hook_custom_leak_close_patterns closes a resource of the current transaction
 * (TraceLeak.close lowers TraceContext.customLeak) when it is called.
 */
public class CustomLeakCloseASM extends IASM {
	private HookPatterns patterns = new HookPatterns(ConfHook.hook_custom_leak_close_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new CustomLeakCV(cv, className, patterns, "close");
	}

	public void reserved(ReservedSet reserved) {
	}
}
