/*
 * A single LogSinkASM subclass covers both Log4j generations by branching on the class being
 * woven. For Log4j 1, Category.callAppenders reads the name, level and rendered message from its
 * LoggingEvent. For the Log4j 2 core Logger, the name comes from the logger and the level and
 * message come from the method's arguments. Both paths push the three values of the shared START
 * descriptor, and reserved claims both logger classes.
 */
package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * Log4j: each event goes to the log sink as logger name, level and message. Log4j 1 at
 * Category.callAppenders; Log4j 2 at core Logger.logMessage and its log(..., location, ...),
 * whichever the version runs (one calling the other is sent once).
 */
public class LogSinkLog4jASM extends LogSinkASM {
	private static final String LOG4J1 = "org/apache/log4j/Category";
	private static final String LOG4J2 = "org/apache/logging/log4j/core/Logger";
	private static final Type EVENT1 = Type.getObjectType("org/apache/log4j/spi/LoggingEvent");
	private static final Type MESSAGE2 = Type.getObjectType("org/apache/logging/log4j/message/Message");

	public LogSinkLog4jASM() {
		super(new String[] { "org.apache.log4j.Category.callAppenders(Lorg/apache/log4j/spi/LoggingEvent;)V",
				"org.apache.logging.log4j.core.Logger.logMessage(Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V",
				"org.apache.logging.log4j.core.Logger.log(Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Ljava/lang/StackTraceElement;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V" },
				"start", START);
	}

	void pushEvent(GeneratorAdapter g, String className, String desc) {
		// In Log4j 1, all three values come from the LoggingEvent argument.
		if (LOG4J1.equals(className)) {
			g.loadArg(0);
			g.invokeVirtual(EVENT1, new Method("getLoggerName", "()Ljava/lang/String;"));
			g.loadArg(0);
			g.invokeVirtual(EVENT1, new Method("getLevel", "()Lorg/apache/log4j/Level;"));
			g.loadArg(0);
			g.invokeVirtual(EVENT1, new Method("getRenderedMessage", "()Ljava/lang/String;"));
			return;
		}
		// The two Log4j 2 targets are told apart by their first parameter: logMessage starts with
		// a String, while log starts with a Level.
		boolean logMessage = desc.startsWith("(Ljava/lang/String;");
		g.loadThis();
		g.invokeVirtual(Type.getObjectType(LOG4J2), new Method("getName", "()Ljava/lang/String;"));
		// The Level is argument 1 for logMessage and 0 for log. The Message is argument 3 for
		// logMessage and 4 for log, matching the constructor's descriptors.
		g.loadArg(logMessage ? 1 : 0);
		g.loadArg(logMessage ? 3 : 4);
		g.invokeInterface(MESSAGE2, new Method("getFormattedMessage", "()Ljava/lang/String;"));
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(LOG4J1, LOG4J2));
	}
}
