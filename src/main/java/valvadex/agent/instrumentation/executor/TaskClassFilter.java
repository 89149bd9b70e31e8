package valvadex.agent.instrumentation.executor;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfInstrumentation;

/**
 * Utility for filtering out specific runnable/callable classes from
 * executor instrumentation.
 *
 * Format: comma-separated class name prefixes
 * Example: "com.example.monitor.,org.example.thread."
 */
public class TaskClassFilter {

    /**
     * The last config string and its parsed array, so the split is redone only when the setting
     * changes.
     */
    private static String lastPatternStr;
    private static String[] cachedPatterns;

    /**
     * Check if the given task should be excluded from instrumentation.
     * @param task the runnable or callable
     * @return true if the task is null or its class matches any exclusion prefix
     */
    public static boolean shouldExclude(Object task) {
        if (task == null) {
            return true;
        }

        String excludePatterns = ConfInstrumentation.instrumentation_executor_exclude_task_prefixes;
        if (excludePatterns == null || excludePatterns.isEmpty()) {
            return false;
        }

        // Matches the runtime class name, so a lambda or nested class is checked by its generated
        // name.
        String className = task.getClass().getName();
        String[] patterns = getPatterns(excludePatterns);

        for (int i = 0; i < patterns.length; i++) {
            // Empty entries, such as those from ",," or a trailing comma, are skipped so they
            // cannot match every class.
            if (patterns[i].length() > 0 && className.startsWith(patterns[i])) {
                if (ConfInstrumentation.debug_instrumentation_executor_enabled) {
                    Logger.println("Executor", "TaskClassFilter EXCLUDED: " + className
                            + " (pattern: " + patterns[i] + ")");
                }
                return true;
            }
        }
        return false;
    }

    private static synchronized String[] getPatterns(String patternStr) {
        // Compares by reference: a new string with equal text is parsed again. The two fields are
        // read and written under the class lock, so they always belong together.
        if (patternStr == lastPatternStr) {
            return cachedPatterns;
        }
        String[] parsed = patternStr.split(",");
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = parsed[i].trim();
        }
        cachedPatterns = parsed;
        lastPatternStr = patternStr;
        return parsed;
    }
}
