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
 * Log4j: each event goes to the log sink as logger name, level and message. Log4j 1 at
 * Category.callAppenders; Log4j 2 at core Logger.logMessage and its log(..., location, ...),
 * whichever the version runs (one calling the other is sent once).
 */
public class LogSinkLog4jASM extends IASM {
	private static final String LOG4J1 = "org/apache/log4j/Category";
	private static final String LOG4J2 = "org/apache/logging/log4j/core/Logger";
	private static final Type EVENT1 = Type.getObjectType("org/apache/log4j/spi/LoggingEvent");
	private static final Type MESSAGE2 = Type.getObjectType("org/apache/logging/log4j/message/Message");
	private static final String LOG_MESSAGE2 = "logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V";
	private static final String LOG2 = "log(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V";
	private static final String START = "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (LOG4J1.equals(className)) {
			return new LogSinkCV(cv, className, "start", START) {
				boolean isHooked(String name, String desc) {
					return "callAppenders".equals(name) && "(Lorg/apache/log4j/spi/LoggingEvent;)V".equals(desc);
				}

				void pushEvent(GeneratorAdapter g, String desc) {
					g.loadArg(0);
					g.invokeVirtual(EVENT1, new Method("getLoggerName", "()Ljava/lang/String;"));
					g.loadArg(0);
					g.invokeVirtual(EVENT1, new Method("getLevel", "()Lorg/apache/log4j/Level;"));
					g.loadArg(0);
					g.invokeVirtual(EVENT1, new Method("getRenderedMessage", "()Ljava/lang/String;"));
				}
			};
		}
		if (LOG4J2.equals(className)) {
			return new LogSinkCV(cv, className, "start", START) {
				boolean isHooked(String name, String desc) {
					return LOG_MESSAGE2.equals(name + desc) || LOG2.equals(name + desc);
				}

				void pushEvent(GeneratorAdapter g, String desc) {
					boolean logMessage = desc.startsWith("(Ljava/lang/String;");
					g.loadThis();
					g.invokeVirtual(Type.getObjectType(LOG4J2), new Method("getName", "()Ljava/lang/String;"));
					g.loadArg(logMessage ? 1 : 0);
					g.loadArg(logMessage ? 3 : 4);
					g.invokeInterface(MESSAGE2, new Method("getFormattedMessage", "()Ljava/lang/String;"));
				}
			};
		}
		return cv;
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(LOG4J1, LOG4J2));
	}
}
