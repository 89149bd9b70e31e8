package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * Logback: every event a logger passes to its appenders (Logger.callAppenders) goes to the log
 * sink as logger name, level and formatted message.
 */
public class LogBackASM extends IASM {
	private static final String TARGET = "ch/qos/logback/classic/Logger";
	private static final Type EVENT = Type.getObjectType("ch/qos/logback/classic/spi/ILoggingEvent");

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (TARGET.equals(className) == false)
			return cv;
		return new LogSinkCV(cv, className, "start", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;") {
			boolean isHooked(String name, String desc) {
				return "callAppenders".equals(name) && "(Lch/qos/logback/classic/spi/ILoggingEvent;)V".equals(desc);
			}

			void pushEvent(GeneratorAdapter g, String desc) {
				g.loadArg(0);
				g.invokeInterface(EVENT, new Method("getLoggerName", "()Ljava/lang/String;"));
				g.loadArg(0);
				g.invokeInterface(EVENT, new Method("getLevel", "()Lch/qos/logback/classic/Level;"));
				g.loadArg(0);
				g.invokeInterface(EVENT, new Method("getFormattedMessage", "()Ljava/lang/String;"));
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(TARGET));
	}
}
