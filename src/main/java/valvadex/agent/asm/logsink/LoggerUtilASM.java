package valvadex.agent.asm.logsink;

import java.util.Arrays;

import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * java.util.logging: every record a Logger logs (Logger.log(LogRecord), where its other log
 * methods end) goes to the log sink when the logger would write it.
 */
public class LoggerUtilASM extends LogSinkASM {

	public LoggerUtilASM() {
		super(new String[] { "java.util.logging.Logger.log(Ljava/util/logging/LogRecord;)V" }, "startJul",
				"(Ljava/util/logging/Logger;Ljava/util/logging/LogRecord;)Ljava/lang/Object;");
	}

	/**
	 * Pushes the Logger itself, then its LogRecord (argument 0), in the order of startJul's two
	 * parameters.
	 */
	void pushEvent(GeneratorAdapter g, String className, String desc) {
		g.loadThis();
		g.loadArg(0);
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList("java/util/logging/Logger", "java/util/logging/LogRecord"));
	}
}
