package valvadex.lang.service;

import valvadex.util.StringIntMap;

/**
 * HTTP method name to the code sent in TxRecord.http_method (0 = unknown).
 */
public class WebMethod {
	public static final StringIntMap names = new StringIntMap();
	static {
		// Codes start at 1 since 0 means unknown; the numbers go on the wire, so keep them fixed.
		names.put("GET", 1);
		names.put("POST", 2);
		names.put("PUT", 3);
		names.put("DELETE", 4);
		names.put("HEAD", 5);
		names.put("OPTIONS", 6);
		names.put("TRACE", 7);
		names.put("PATCH", 8);
		names.put("CONNECT", 9);
	}
}
