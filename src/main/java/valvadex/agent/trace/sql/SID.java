package valvadex.agent.trace.sql;

/**
 * Database session of a connection. An empty instance marks a connection whose session could not
 * be read.
 */
public class SID {

	/**
	 * In the empty instance every field stays 0.
	 */
	public int dbtype;
	public int sid;
	public int serial;
	public int inst;
}
