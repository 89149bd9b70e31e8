/*
 * Unlike Request, every call goes through Reflect.invoke, so a missing method or an exception from
 * the response reaches the caller, unwrapped when it is an Exception. sendHtml and sendMessage
 * share write.
 */
package valvadex.agent.api.trace;

import java.io.PrintWriter;

/**
 * Adapts a javax.servlet or jakarta.servlet response for TxTrace by reflection (see Request).
 */
public class Response {

	public final Object res;

	public Response(Object res) {
		this.res = res;
	}

	public int getStatus() throws Exception {
		return ((Integer) Reflect.invoke(res, "getStatus", Reflect.NONE, null)).intValue();
	}

	public String getHeader(String key) throws Exception {
		return (String) Reflect.invoke(res, "getHeader", Reflect.STRING, new Object[] { key });
	}

	public void addHeader(String key, String value) throws Exception {
		Reflect.invoke(res, "addHeader", Reflect.STRING_STRING, new Object[] { key, value });
	}

	public void sendHtml(String html) throws Exception {
		write("text/html; charset=UTF-8", html);
	}

	public void sendRedirect(String url) throws Exception {
		Reflect.invoke(res, "sendRedirect", Reflect.STRING, new Object[] { url });
	}

	public void sendMessage(String msg) throws Exception {
		write("text/plain; charset=UTF-8", msg);
	}

	private void write(String contentType, String text) throws Exception {
		// The content type, with its charset, is set before getWriter, because the servlet writer
		// takes its encoding when it is obtained.
		Reflect.invoke(res, "setContentType", Reflect.STRING, new Object[] { contentType });
		PrintWriter w = (PrintWriter) Reflect.invoke(res, "getWriter", Reflect.NONE, null);
		w.print(text);
		w.flush();
	}
}
