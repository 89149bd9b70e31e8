package valvadex.agent.trace.sql;

/**
 * Names of the database type codes that the woven Connection.nativeSQL reports.
 */
public class DBType {

	/**
	 * Any code not listed, 4 to 6 among them, gives "unknown".
	 */
	public static String getString(int code) {
		switch (code) {
		case 1:
			return "oracle";
		case 2:
			return "postgresql";
		case 3:
			return "mysql";
		case 7:
			return "mssql";
		case 8:
			return "fake";
		case 9:
			return "aws-mysql";
		default:
			return "unknown";
		}
	}
}
