package valvadex.agent.asm.logsink;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;

/**
 * A logger of the application's own, named by hook_log_custom_patterns: each call of a matching
 * method goes to the log sink, under the class's name, with its arguments as the message.
 */
public class LogCustomASM extends LogSinkASM {

	public LogCustomASM() {
		// startCustom takes the category and the argument array, as pushEvent pushes them.
		super(ConfHook.hook_log_custom_patterns, "startCustom", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
	}

	void pushEvent(GeneratorAdapter g, String className, String desc) {
		// Example: com/app/MyLog gives the category com.app.MyLog; every argument goes in one
		// Object[].
		g.push(className.replace('/', '.'));
		g.loadArgArray();
	}
}
