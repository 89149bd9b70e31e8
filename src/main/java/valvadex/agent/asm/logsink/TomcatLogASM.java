package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Tomcat's logging (JULI's DirectJDKLog.log(Level, String, Throwable), which all its log methods
 * call): an event its java.util.logging logger would write goes to the log sink.
 */
public class TomcatLogASM extends IASM {
	private static final String TARGET = "org/apache/juli/logging/DirectJDKLog";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (TARGET.equals(className) == false)
			return cv;
		return new LogSinkCV(cv, className, "startJuli",
				"(Ljava/util/logging/Logger;Ljava/util/logging/Level;Ljava/lang/String;)Ljava/lang/Object;") {
			boolean isHooked(String name, String desc) {
				return "log".equals(name) && "(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Throwable;)V".equals(desc);
			}

			void pushEvent(GeneratorAdapter g, String desc) {
				g.loadThis();
				g.getField(Type.getObjectType(TARGET), "logger", Type.getObjectType("java/util/logging/Logger"));
				g.loadArg(0);
				g.loadArg(1);
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(TARGET));
	}
}
