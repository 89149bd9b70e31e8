/*
 * Holds reusable throwables, one per kind of condition, each built once when the class loads and
 * shared by every reference. The message carries the kind's name.
 */
package valvadex.notice;

/**
 * Errors the agent records by itself; the class name and message name the kind of error.
 */
public class VALVADEX_ERROR extends Throwable {
	private static final long serialVersionUID = 1L;

	public static final Throwable slow_sql = new VALVADEX_ERROR("SLOW_SQL");
	public static final Throwable slow_httpc = new VALVADEX_ERROR("SLOW_HTTPC");
	public static final Throwable httpc_error = new VALVADEX_ERROR("HTTPC_ERROR");
	public static final Throwable status_error = new VALVADEX_ERROR("STATUS_ERROR");
	public static final Throwable connection_not_close = new VALVADEX_ERROR("CONNECTION_NOT_CLOSE");
	public static final Throwable stmt_not_close = new VALVADEX_ERROR("STATEMENT_NOT_CLOSE");
	public static final Throwable custom_leak = new VALVADEX_ERROR("CUSTOM_LEAK");

	public VALVADEX_ERROR(String message) {
		// Passing false, false to Throwable's four-argument constructor disables suppression and
		// stack-trace capture. As a result these shared instances carry no trace of where they
		// were created and are cheap to build.
		super(message, null, false, false);
	}
}
