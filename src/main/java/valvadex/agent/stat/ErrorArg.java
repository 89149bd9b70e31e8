package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

/**
 * One error as it is reported to StatError; addError fills className and txErrorCode.
 */
public class ErrorArg {
	public Throwable exception;
	public String message;
	public String className;
	public int status;
	// 20 is an error; callers lower it to 10 for errors that are only reported.
	public byte level = 20;
	public long txErrorCode;

	public int serviceHash;

	public int sqlErrorCode;
	public int sqlHash;
	public int httpcUrlHash;

	/**
	 * Copies only the service hash; ctx must not be null.
	 */
	public void setTraceCtx(TraceContext ctx) {
		this.serviceHash = ctx.service_hash;
	}

	public void appendSql(int sqlHash) {
		this.sqlHash = sqlHash;
	}

	public void appendHttpc(int urlHash) {
		this.httpcUrlHash = urlHash;
	}
}
