package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * java.util.logging: every record a Logger logs (Logger.log(LogRecord), where its other log
 * methods end) goes to the log sink when the logger would write it.
 */
public class LoggerUtilASM extends IASM {
	private static final String TARGET = "java/util/logging/Logger";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (TARGET.equals(className) == false)
			return cv;
		return new LogSinkCV(cv, className, "startJul",
				"(Ljava/util/logging/Logger;Ljava/util/logging/LogRecord;)Ljava/lang/Object;") {
			boolean isHooked(String name, String desc) {
				return "log".equals(name) && "(Ljava/util/logging/LogRecord;)V".equals(desc);
			}

			void pushEvent(GeneratorAdapter g, String desc) {
				g.loadThis();
				g.loadArg(0);
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(TARGET, "java/util/logging/LogRecord"));
	}
}
