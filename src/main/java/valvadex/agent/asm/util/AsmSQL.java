package valvadex.agent.asm.util;

/**
 * Marker queries that the woven Connection.nativeSQL answers itself instead of passing them to the
 * driver. The markers and the answer are compared by reference, so they are distinct objects.
 */
public class AsmSQL {
	/**
	 * new String makes an object no string literal can share, even one with the same text, because
	 * literals are interned.
	 */
	public static final String valvadex = new String("/* valvadex connection hash */");
	public static final String valvadex_dbtype = new String("/* valvadex db type */");
	public static final String ok = new String("ok");

	/** The hash of the connection that last answered the valvadex marker on this thread. */
	public static ThreadLocal<Integer> conMap = new ThreadLocal<Integer>();

	/** The answer to a marker query, or null to let the driver handle sql. */
	public static String nativeSQL(Object conn, String sql) {
		// A reference test: an application query with the same text is not equal here and goes to
		// the driver.
		if (sql == valvadex) {
			// identityHashCode, so the value does not depend on the connection's own hashCode.
			conMap.set(System.identityHashCode(conn));
			return ok;
		}
		if (sql == valvadex_dbtype) {
			// The code is returned as text, e.g. "2" for a connection class under org.postgresql.
			return Integer.toString(getDBType(conn.getClass().getName()));
		}
		return null;
	}

	/** The codes DBSidUtil knows: 1 oracle, 2 postgresql, 3 mysql, 7 mssql, 9 aws mysql; 0 any other. */
	static int getDBType(String connClass) {
		if (connClass.startsWith("oracle."))
			return 1;
		if (connClass.startsWith("org.postgresql."))
			return 2;
		if (connClass.startsWith("software.aws.rds.jdbc.mysql."))
			return 9;
		if (connClass.startsWith("com.mysql.") || connClass.startsWith("org.mariadb."))
			return 3;
		if (connClass.startsWith("com.microsoft.sqlserver."))
			return 7;
		return 0;
	}
}
