package valvadex.agent.proxy;

import java.lang.reflect.Method;

/**
 * Reads JDBC exceptions for TraceSQL. On Java 8 java.sql is visible to the agent and java8 casts
 * directly. From Java 9 java.sql lives in its own module, which the boot class path does not see,
 * so create builds a reader that reaches SQLException through the loader that loaded the driver.
 */
public class SqlTraceFactory {

	public interface ISqlTrace {
		int getErrorCode(Throwable t);
	}

	public static final ISqlTrace java8 = new ISqlTrace() {
		public int getErrorCode(Throwable t) {
			try {
				// A failure to reach java.sql yields 0 instead of an error in tracing.
				return t instanceof java.sql.SQLException ? ((java.sql.SQLException) t).getErrorCode() : 0;
			} catch (Throwable e) {
				return 0;
			}
		}
	};

	public static ISqlTrace create(ClassLoader loader) {
		try {
			// false: the class is found without being initialized.
			final Class<?> sqlException = Class.forName("java.sql.SQLException", false, loader);
			final Method getErrorCode = sqlException.getMethod("getErrorCode");
			return new ISqlTrace() {
				public int getErrorCode(Throwable t) {
					try {
						// Throwables that are not SQLException give 0, as in java8.
						return sqlException.isInstance(t) ? ((Integer) getErrorCode.invoke(t)).intValue() : 0;
					} catch (Throwable e) {
						return 0;
					}
				}
			};
		} catch (Throwable t) {
			// Any failure to find the class or method falls back to java8.
			return java8;
		}
	}
}
