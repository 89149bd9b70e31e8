package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Tomcat's logging (JULI's DirectJDKLog.log(Level, String, Throwable), which all its log methods
 * call): an event its java.util.logging logger would write goes to the log sink.
 */
public class TomcatLogASM extends LogSinkASM {
	private static final String TARGET = "org/apache/juli/logging/DirectJDKLog";

	public TomcatLogASM() {
		super(new String[] { "org.apache.juli.logging.DirectJDKLog.log(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Throwable;)V" },
				"startJuli", "(Ljava/util/logging/Logger;Ljava/util/logging/Level;Ljava/lang/String;)Ljava/lang/Object;");
	}

	/**
	 * Pushes the three startJuli arguments. The Throwable (argument 2) is not passed.
	 */
	void pushEvent(GeneratorAdapter g, String className, String desc) {
		g.loadThis();
		// The DirectJDKLog's own java.util.logging Logger, read from its logger field, is the
		// first argument, ahead of the Level and the message.
		g.getField(Type.getObjectType(TARGET), "logger", Type.getObjectType("java/util/logging/Logger"));
		g.loadArg(0);
		g.loadArg(1);
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(TARGET));
	}
}
