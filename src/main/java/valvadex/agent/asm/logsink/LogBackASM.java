package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;

/**
 * Logback: every event a logger passes to its appenders (Logger.callAppenders) goes to the log
 * sink as logger name, level and formatted message.
 */
public class LogBackASM extends LogSinkASM {
	private static final Type EVENT = Type.getObjectType("ch/qos/logback/classic/spi/ILoggingEvent");

	public LogBackASM() {
		super(new String[] { "ch.qos.logback.classic.Logger.callAppenders(Lch/qos/logback/classic/spi/ILoggingEvent;)V" },
				"start", START);
	}

	void pushEvent(GeneratorAdapter g, String className, String desc) {
		// The logger name, level and formatted message are each read from the event argument, in
		// the order TraceLogSink.start takes them.
		g.loadArg(0);
		g.invokeInterface(EVENT, new Method("getLoggerName", "()Ljava/lang/String;"));
		g.loadArg(0);
		g.invokeInterface(EVENT, new Method("getLevel", "()Lch/qos/logback/classic/Level;"));
		g.loadArg(0);
		g.invokeInterface(EVENT, new Method("getFormattedMessage", "()Ljava/lang/String;"));
	}

	public void reserved(ReservedSet reserved) {
		// The Logger class is claimed because its target is fixed.
		reserved.addClass(Arrays.asList("ch/qos/logback/classic/Logger"));
	}
}
