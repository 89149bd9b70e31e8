package valvadex.agent.trace.sql;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.jdbc.DBSidUtil;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;

/**
 * The JDBC tracing runtime that the woven driver code calls. Every method swallows its own
 * failures, so tracing never breaks the application's JDBC call.
 *
 * A statement becomes an SqlStepX of the thread's transaction. A statement that runs with no
 * transaction on its thread (trace_sql_detached_start_enabled), or whose transaction has already
 * ended (trace_sql_detached_end_enabled), becomes a transaction of its own when it took at least
 * trace_sql_detached_basetime ms.
 */
public class TraceSQL {

	public static SqlTraceFactory.ISqlTrace isql = SqlTraceFactory.java8;

	private static Configure conf = Configure.getInstance();

	static class Prepared {
		String sql;
		SqlParameter param = new SqlParameter();
	}

	/**
	 * Weak keys let an entry go once its statement is collected; synchronized because statements
	 * are prepared and bound on many threads.
	 */
	private static Map<Object, Prepared> prepared = Collections.synchronizedMap(new WeakHashMap<Object, Prepared>());

	/** The statement running outside a transaction on this thread, as ctx.sql is inside one. */
	private static ThreadLocal<LocalContext> detached = new ThreadLocal<LocalContext>();

	/** Connection.prepareStatement/prepareCall returned pstmt for sql. */
	public static void prepare(Object pstmt, String sql) {
		if (pstmt == null || sql == null)
			return;
		Prepared p = new Prepared();
		p.sql = sql;
		// Preparing the same statement object again replaces its text and drops the bound values.
		prepared.put(pstmt, p);
	}

	/** PreparedStatement.setXxx(idx, value); primitives come boxed. */
	public static void set(Object pstmt, int idx, Object value) {
		Prepared p = prepared.get(pstmt);
		if (p != null) {
			// Values are kept as text; a null value is stored as "null". idx is the JDBC index as
			// passed.
			p.param.put(idx, value == null ? "null" : value.toString());
		}
	}

	/**
	 * Before Statement.execute* (sql as passed) or PreparedStatement.execute* (sql null: the
	 * prepared text is used). Returns the handle for end, or null when nothing is traced.
	 */
	public static Object start(Object stmt, String sql) {
		try {
			if (conf.sql_enabled == false)
				return null;
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && (ctx.jdbc_stmt_loading_sid || ctx.sql != null)) {
				// the SID query, or a statement the driver runs inside another one
				return null;
			}
			Prepared p = null;
			// A PreparedStatement that prepare never saw is traced as "unknown-sql".
			if (sql == null) {
				p = prepared.get(stmt);
				sql = p == null ? "unknown-sql" : p.sql;
			}
			// Without a transaction, the statement is traced only when detached start is on and no
			// detached statement is already running on this thread.
			if (ctx == null && (ConfTrace.trace_sql_detached_start_enabled == false || detached.get() != null)) {
				return null;
			}
			SqlStepX step = new SqlStepX();
			step.hash = HashUtil.hash(sql);
			// The step carries only the hash; the text is sent separately under that hash.
			DataTextAgent.SQL.add(step.hash, sql);
			LocalContext lctx = new LocalContext(ctx, step, sql);
			lctx.startTime = DateUtil.nanoToMillis();
			if (ctx == null) {
				detached.set(lctx);
			} else {
				step.dbc = ctx.dbc_hash;
				step.start_time = ctx.getElapsedTime();
				// While ctx.sql is set, a statement started inside this one is not traced; end
				// clears it.
				ctx.sql = step;
				ctx.sqlText = sql;
				ctx.sqlParam = p == null ? null : p.param;
				if (conf.trace_connection_native_enabled) {
					ctx.sid = getSid(stmt);
				}
				if (conf.trace_stmt_leak_enabled) {
					if (ctx.unclosedStmtMap == null)
						ctx.unclosedStmtMap = new IntKeyMap<StackTraceElement[]>();
					// Keyed by identity hash with the stack where it ran; closeStatement removes
					// the entry, so one that stays marks a statement not closed.
					ctx.unclosedStmtMap.put(System.identityHashCode(stmt), Thread.currentThread().getStackTrace());
				}
			}
			return lctx;
		} catch (Throwable t) {
			Logger.println("TR-SQL-START", 30, t);
			return null;
		}
	}

	/** After the execute returned or threw; rows is the update count, or -1 for a query. */
	public static void end(Object stat, Throwable thr, int rows) {
		// A null handle from start means nothing was traced.
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			SqlStepX step = (SqlStepX) lctx.step;
			String sql = (String) lctx.option;
			step.elapsed = (int) (DateUtil.nanoToMillis() - lctx.startTime);

			if (ctx == null) {
				// Freed before endDetached, so the next statement on this thread is traced even if
				// building the detached transaction fails.
				detached.remove();
				// A detached statement has no transaction, so a fresh context is used to name it.
				endDetached(new TraceContext(), step, sql, thr);
				return;
			}
			// Cleared on every path, so the next statement of the transaction is traced again.
			ctx.sql = null;
			// The transaction ended while the statement was running.
			if (TraceSQLHelper.isContextDetached(ctx)) {
				if (ConfTrace.trace_sql_detached_end_enabled) {
					endDetached(ctx, step, sql, thr);
				}
				return;
			}
			ErrorArg err = TraceSQLHelper.addSqlStep(ctx, step, thr, sql);
			// The first SQL error of the transaction is kept.
			if (err != null && ctx.error == null)
				ctx.error = err;
			// -1 marks a query: fetch timing starts here and fetchEnd adds it to rs_time on the
			// last next() or on close.
			if (rows >= 0) {
				ctx.jdbc_update_record = rows;
			} else {
				ctx.rs_async_sql = step;
				ctx.rs_async_stime = DateUtil.nanoToMillis();
			}
		} catch (Throwable t) {
			Logger.println("TR-SQL-END", 30, t);
		}
	}

	private static void endDetached(TraceContext ctx, SqlStepX step, String sql, Throwable thr) {
		// A detached statement shorter than the base time is not recorded at all.
		if (step.elapsed < ConfTrace.trace_sql_detached_basetime) {
			return;
		}
		String name = TraceSQLHelper.buildDetachedSqlServiceName(ctx, step.dbc, sql);
		// startSqlTx may give null; nothing is recorded then.
		TraceContext sqlCtx = TxTrace.startSqlTx(name, step.elapsed);
		if (sqlCtx != null) {
			sqlCtx.sqlText = sql;
			TraceSQLHelper.addSqlStepAndEnd(sqlCtx, step, thr);
		}
	}

	/** ResultSet.next() returned more; false ends the fetch of the last query. */
	public static void rsNext(boolean more) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Rows are counted only with trace_sql_rs_enabled, while rsClose ends the fetch either
		// way.
		if (ctx == null || ConfTrace.trace_sql_rs_enabled == false)
			return;
		if (more) {
			ctx.rs_count++;
		} else {
			fetchEnd(ctx);
		}
	}

	/** ResultSet.close(). */
	public static void rsClose() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			fetchEnd(ctx);
		}
	}

	private static void fetchEnd(TraceContext ctx) {
		// rs_async_stime 0 means no fetch is open, so next() returning false and a later close add
		// the fetch time once.
		if (ctx.rs_async_stime > 0) {
			ctx.rs_time += DateUtil.nanoToMillis() - ctx.rs_async_stime;
			ctx.rs_async_stime = 0;
			ctx.rs_async_sql = null;
		}
	}

	/**
	 * Before Driver.connect / DriverManager.getConnection (url) or DataSource.getConnection (url
	 * null). The opening shows as a method step of the transaction.
	 */
	public static Object startConnection(String url) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// db_opening makes an opening nested in another (a DataSource opening through
			// DriverManager) add no second step, so dbc_time counts the outer one once.
			if (ctx == null || ctx.db_opening || ConfTrace.trace_connection_open_enabled == false)
				return null;
			ctx.db_opening = true;
			MethodStepX step = new MethodStepX();
			String name = "OPEN-DBC " + (url == null ? "DataSource" : url);
			step.hash = HashUtil.hash(name);
			DataTextAgent.METHOD.add(step.hash, name);
			step.start_time = ctx.getElapsedTime();
			// Pushed here and popped in endConnection.
			ctx.profile.push(step);
			LocalContext lctx = new LocalContext(ctx, step, url);
			lctx.startTime = DateUtil.nanoToMillis();
			return lctx;
		} catch (Throwable t) {
			Logger.println("TR-DBC-OPEN", 30, t);
			return null;
		}
	}

	public static void endConnection(Object stat, Object conn, Throwable thr) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			MethodStepX step = (MethodStepX) lctx.step;
			step.elapsed = (int) (DateUtil.nanoToMillis() - lctx.startTime);
			// Cleared first, so a later failure here does not keep further openings from being
			// traced.
			ctx.db_opening = false;
			ctx.dbc_time += step.elapsed;
			String url = (String) lctx.option;
			// A DataSource opening has no URL, so it is read from the connection's metadata.
			if (url == null && conn != null) {
				url = connectionUrl(conn);
			}
			if (url != null) {
				// Statements that start later in this transaction take this as their step.dbc.
				ctx.dbc_hash = HashUtil.hash(url);
				DataTextAgent.DBC.add(ctx.dbc_hash, url);
			}
			if (thr != null) {
				step.exception = thr.getClass().getName();
				ctx.handleSqlErrorStack(thr);
			} else if (conn != null && conf.trace_dbc_leak_enabled) {
				if (ctx.unclosedConnMap == null)
					ctx.unclosedConnMap = new IntKeyMap<StackTraceElement[]>();
				ctx.unclosedConnMap.put(System.identityHashCode(conn), Thread.currentThread().getStackTrace());
			}
			ctx.profile.pop(step);
		} catch (Throwable t) {
			Logger.println("TR-DBC-OPEN", 30, t);
		}
	}

	/** Connection.close(). */
	public static void closeConnection(Object conn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && ctx.unclosedConnMap != null) {
			ctx.unclosedConnMap.remove(System.identityHashCode(conn));
		}
	}

	/** Statement.close(). */
	public static void closeStatement(Object stmt) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && ctx.unclosedStmtMap != null) {
			ctx.unclosedStmtMap.remove(System.identityHashCode(stmt));
		}
	}

	/**
	 * Once set it stays set, and the session is never read again.
	 */
	private static boolean sidBroken;

	/**
	 * The session of the statement's connection. java.sql is reached by reflection and through
	 * DBSidUtil; where the agent cannot link java.sql (boot class path on Java 9+) this is given
	 * up after the first failure.
	 */
	private static SID getSid(Object stmt) {
		if (sidBroken)
			return null;
		try {
			// Reflection, because the statement is typed as Object here.
			Object conn = stmt.getClass().getMethod("getConnection").invoke(stmt);
			return DBSidUtil.getSid((java.sql.Connection) conn);
		} catch (LinkageError e) {
			sidBroken = true;
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Null on any failure; the opening then gets no dbc_hash.
	 */
	private static String connectionUrl(Object conn) {
		try {
			Object meta = conn.getClass().getMethod("getMetaData").invoke(conn);
			return (String) meta.getClass().getMethod("getURL").invoke(meta);
		} catch (Throwable t) {
			return null;
		}
	}
}
