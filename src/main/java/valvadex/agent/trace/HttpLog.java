package valvadex.agent.trace;

/**
 * Request-log values captured at the end of an HTTP transaction, each key with its value.
 */
public class HttpLog {

	/**
	 * Each key array is paired by index with the value array of the same name.
	 */
	public String[] req_header_key;
	public String[] req_header_value;
	public String[] req_parameter_key;
	public String[] req_parameter_value;
	public String[] req_cookie_key;
	public String[] req_cookie_value;
	public String[] resp_header_key;
	public String[] resp_header_value;
}
