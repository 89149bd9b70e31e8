/*
 * Holds the switches and exclusion lists for RMI and executor instrumentation as static fields
 * that other code reads directly. The field initializers supply the values in effect before
 * configuration is loaded. apply then overwrites every field from a Configure, passing each key
 * the same default as its initializer. The built-in task-prefix array is joined once at class load
 * into a comma-separated string, which serves both as the initial value and as the fallback in
 * apply.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfInstrumentation {

	public static boolean instrumentation_rmi_enabled = false;
	public static boolean instrumentation_rmi_capture_param_enabled = false;
	public static boolean debug_instrumentation_rmi_enabled = false;

	public static boolean instrumentation_executor_enabled = false;
	public static boolean instrumentation_executor_threadpool_enabled = true;
	public static boolean instrumentation_executor_scheduled_enabled = true;
	public static boolean instrumentation_executor_forkjoin_enabled = true;
	public static boolean debug_instrumentation_executor_enabled = false;
	public static String instrumentation_executor_exclude_classes = "";

	// Task class name prefixes excluded from executor instrumentation by default.
	private static final String[] DEFAULT_EXCLUDE_TASK_PREFIXES = { "java.util.concurrent.ForkJoinTask",
			"java.lang.VirtualThread", "java.util.TimerTask", "sun.rmi.", "io.netty.", "io.grpc.netty.shaded.io.netty.",
			"org.apache.tomcat.", "org.eclipse.jetty.", "io.undertow.", "org.apache.kafka.", "okhttp3.",
			"com.squareup.okhttp.", "io.prestosql.jdbc.$internal.okhttp3.", "io.trino.jdbc.$internal.okhttp3.",
			"reactor.core.", "io.reactivex.", "akka.", "org.apache.pekko.",
			"org.springframework.amqp.rabbit.listener.", "org.springframework.util.ConcurrentLruCache$",
			"org.springframework.scheduling.", "com.mysql.", "io.nats.", "org.hornetq.", "org.quartz.",
			"ratpack.exec.internal.", "zio.internal.", "org.graalvm." };

	/**
	 * Comma-joined form of the prefix array, built once at class load so it can serve as both the
	 * field default and the fallback in apply. For example, the first two entries become
	 * "java.util.concurrent.ForkJoinTask,java.lang.VirtualThread".
	 */
	static final String DEFAULT_EXCLUDE_TASK_PREFIXES_STR;
	static {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < DEFAULT_EXCLUDE_TASK_PREFIXES.length; i++) {
			// The comma is written only before entries after the first, so the joined string has
			// no leading or trailing comma.
			if (i > 0)
				sb.append(',');
			sb.append(DEFAULT_EXCLUDE_TASK_PREFIXES[i]);
		}
		DEFAULT_EXCLUDE_TASK_PREFIXES_STR = sb.toString();
	}

	/**
	 * This initializer must stay below the static block: Java runs static initializers in source
	 * order, and the block is what assigns DEFAULT_EXCLUDE_TASK_PREFIXES_STR.
	 */
	public static String instrumentation_executor_exclude_task_prefixes = DEFAULT_EXCLUDE_TASK_PREFIXES_STR;

	/**
	 * The task-prefix key falls back to the whole joined default list. A configured value is
	 * stored in its place rather than appended to it, so keeping the built-in prefixes means
	 * listing them again.
	 */
	public static void apply(Configure conf) {

		instrumentation_rmi_enabled = conf.getBoolean("instrumentation_rmi_enabled", false);
		instrumentation_rmi_capture_param_enabled = conf.getBoolean("instrumentation_rmi_capture_param_enabled",
				false);
		debug_instrumentation_rmi_enabled = conf.getBoolean("debug_instrumentation_rmi_enabled", false);
		instrumentation_executor_enabled = conf.getBoolean("instrumentation_executor_enabled", false);
		instrumentation_executor_threadpool_enabled = conf.getBoolean("instrumentation_executor_threadpool_enabled",
				true);
		instrumentation_executor_scheduled_enabled = conf
				.getBoolean("instrumentation_executor_scheduled_enabled", true);
		instrumentation_executor_forkjoin_enabled = conf.getBoolean("instrumentation_executor_forkjoin_enabled",
				true);
		debug_instrumentation_executor_enabled = conf.getBoolean("debug_instrumentation_executor_enabled", false);

		instrumentation_executor_exclude_classes = conf.getValue("instrumentation_executor_exclude_classes", "");
		instrumentation_executor_exclude_task_prefixes = conf
				.getValue("instrumentation_executor_exclude_task_prefixes", DEFAULT_EXCLUDE_TASK_PREFIXES_STR);
	}
}
