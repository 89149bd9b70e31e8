/*
 * Finds and caches the database session id for a JDBC connection. getSid sends nativeSQL probes to
 * get a per-connection hash and a numeric database type, picks the session query for that type,
 * runs it once and stores the resulting SID in a bounded map keyed by that hash. Later calls for
 * the same hash return the cached entry. A SQLException or an unknown type caches an empty SID, so
 * the query is not sent again. A trace context must exist on the current thread, or nothing is
 * looked up.
 */
package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.agent.trace.sql.SID;
import valvadex.util.IntKeyLinkedMap;

public class DBSidUtil {

	private static String oracle = "select sid,serial#,USERENV('instance') inst_id from v$session where sid=USERENV('sid')";
	private static String pgsql = "select pg_backend_pid()";
	private static String mysql = "SELECT CONNECTION_ID()";
	private static String aws_mysql = "SELECT CONNECTION_ID()";
	private static String mssql = "SELECT @@SPID AS current_session_id";
	public static String fake = "select sid";

	/**
	 * Holds at most 1000 entries, keyed by the hash from getNativeHash.
	 */
	static IntKeyLinkedMap<SID> hashTable = new IntKeyLinkedMap<SID>().setMax(1000);

	public static SID getSid(Connection c) {
		int conHash = getNativeHash(c);
		// A zero hash means the connection gave no usable hash, so nothing is cached for it.
		if (conHash == 0) {
			return null;
		}
		SID conSid = hashTable.get(conHash);
		if (conSid != null) {
			return conSid;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			// Flag set while the SID query runs, so TraceSQL.start does not trace it as a statement.
			// It is reset in the outer finally.
			ctx.jdbc_stmt_loading_sid = true;
		} else
			return null;

		try {
			int dbtype = getNativeDBType(c);
			String sql4sid = getSqlForSid(dbtype);
			if (sql4sid == null) {
				hashTable.put(conHash, new SID());
				return null;
			}

			Statement stmt = null;
			ResultSet rs = null;

			try {
				stmt = c.createStatement();
				rs = stmt.executeQuery(sql4sid);
				if (rs.next()) {

					SID sid = new SID();
					sid.dbtype = dbtype;
					sid.sid = rs.getInt(1);
					// A reference comparison is enough here because getSqlForSid returns the
					// shared static string itself. Only the Oracle query returns serial and
					// instance columns.
					if (oracle == sql4sid) {
						sid.serial = rs.getInt(2);
						sid.inst = rs.getInt(3);
					}
					hashTable.put(conHash, sid);
					return sid;
				}
			} catch (SQLException se) {
				if (ConfDBC.debug_dbc_sid_enabled) {
					long now = System.currentTimeMillis();
					// The shared last_log timestamp limits debug logging to at most one message
					// every 5 seconds.
					if (now - last_log > 5000) {
						last_log = now;
						Logger.println(sql4sid, se);
					}
				}
				hashTable.put(conHash, new SID());
			} finally {
				try {
					if (rs != null)
						rs.close();
				} finally {
					if (stmt != null)
						stmt.close();
				}
			}
		} catch (Exception e) {
			if (ConfDBC.debug_dbc_sid_enabled) {
				long now = System.currentTimeMillis();
				if (now - last_log > 5000) {
					last_log = now;
					Logger.println(e.getMessage(), e);
				}
			}
		} finally {
			// ctx is non-null here because a null context already returned before the try.
			ctx.jdbc_stmt_loading_sid = false;
		}
		return null;
	}

	static long last_log = 0;

	private static int getNativeDBType(Connection c) {
		try {

			// A null or non-numeric reply gives 0, and getSqlForSid maps 0 to null.
			String dbtype = c.nativeSQL(AsmSQL.valvadex_dbtype);

			if (dbtype == null)
				return 0;
			else
				return Integer.parseInt(dbtype);

		} catch (Exception e) {

			return 0;
		}
	}

	private static int getNativeHash(Connection con) {
		try {
			String ok = con.nativeSQL(AsmSQL.valvadex);
			// The probe counts only when nativeSQL returns the very instance AsmSQL.ok; any other
			// reply yields 0.
			if (AsmSQL.ok != ok) {
				return 0;
			}
			Integer h = AsmSQL.conMap.get();
			if (h == null)
				return 0;
			else
				return h;
		} catch (Exception e) {
			return 0;
		}
	}

	private static String getSqlForSid(int dbtype) {

		// For example, type 3 selects the MySQL query and type 8 selects the fake one. An unlisted
		// type such as 0 returns null.
		switch (dbtype) {
		case 1:
			return oracle;
		case 2:
			return pgsql;
		case 3:
			return mysql;
		case 7:
			return mssql;
		case 8:
			return fake;
		case 9:
			return aws_mysql;
		}
		return null;

	}

	public static String getDBType(Connection conn) {
		int dbtype = getNativeDBType(conn);
		return DBType.getString(dbtype);
	}

}
