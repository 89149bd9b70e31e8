package valvadex.agent.asm.logsink;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * A logger of the application's own, named by hook_log_custom_patterns: each call of a matching
 * method goes to the log sink, under the class's name, with its arguments as the message.
 */
public class LogCustomASM extends IASM {
	private HookPatterns patterns = new HookPatterns(ConfHook.hook_log_custom_patterns);

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (patterns.isClass(className) == false)
			return cv;
		return new LogSinkCV(cv, className, "startCustom", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;") {
			boolean isHooked(String name, String desc) {
				return name.startsWith("<") == false && patterns.isMethod(className, name, desc);
			}

			void pushEvent(GeneratorAdapter g, String desc) {
				g.push(className.replace('/', '.'));
				g.loadArgArray();
			}
		};
	}

	public void reserved(ReservedSet reserved) {
	}
}
