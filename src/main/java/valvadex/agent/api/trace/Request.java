package valvadex.agent.api.trace;

import java.util.Enumeration;

/**
 * Adapts a javax.servlet or jakarta.servlet request for TxTrace. The agent sits on the boot class
 * path and cannot link either servlet API, so every call goes through reflection; both APIs use
 * the same method names. A failed call gives null and is never thrown to the application.
 */
public class Request {

	/**
	 * Held as Object because no servlet type can be linked here.
	 */
	public final Object req;

	public Request(Object req) {
		this.req = req;
	}

	public Object getAttribute(String key) {
		// Null both when the attribute is absent and when the call fails.
		return Reflect.call(req, "getAttribute", Reflect.STRING, new Object[] { key });
	}

	public void setAttribute(String key, Object value) {
		// A failed call is silently ignored.
		Reflect.call(req, "setAttribute", Reflect.STRING_OBJECT, new Object[] { key, value });
	}

	public String getRequestURI() {
		// Null arguments are accepted for a method without parameters.
		return (String) Reflect.call(req, "getRequestURI", Reflect.NONE, null);
	}

	public StringBuffer getRequestURL() {
		return (StringBuffer) Reflect.call(req, "getRequestURL", Reflect.NONE, null);
	}

	public String getMethod() {
		return (String) Reflect.call(req, "getMethod", Reflect.NONE, null);
	}

	public String getQueryString() {
		return (String) Reflect.call(req, "getQueryString", Reflect.NONE, null);
	}

	public String getContentType() {
		return (String) Reflect.call(req, "getContentType", Reflect.NONE, null);
	}

	public String getHeader(String key) {
		return (String) Reflect.call(req, "getHeader", Reflect.STRING, new Object[] { key });
	}

	public Enumeration<?> getHeaderNames() {
		return (Enumeration<?>) Reflect.call(req, "getHeaderNames", Reflect.NONE, null);
	}

	public String getParameter(String key) {
		// On a form POST this reads the request body, after which the body cannot be read as a
		// stream.
		return (String) Reflect.call(req, "getParameter", Reflect.STRING, new Object[] { key });
	}

	public Enumeration<?> getParameterNames() {
		return (Enumeration<?>) Reflect.call(req, "getParameterNames", Reflect.NONE, null);
	}

	public String getRemoteAddr() {
		return (String) Reflect.call(req, "getRemoteAddr", Reflect.NONE, null);
	}

	/**
	 * Under the servlet rules this takes effect only before parameters or the body are first read.
	 */
	public void setCharacterEncoding(String enc) {
		Reflect.call(req, "setCharacterEncoding", Reflect.STRING, new Object[] { enc });
	}
}
