package valvadex.agent.trace.httpc;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.lang.step.HttpcStepX;

/**
 * Reads an outgoing call from the hooked client object: URL, host and port at start (the
 * multi-trace headers are added to the request then), status and reason at end. The JDK
 * HttpURLConnection is handled; other targets are not, and start returns null for them.
 */
public class HttpcTraceHelper {

	public interface IHelper {
		HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr);
	}

	public static class HttpcEndValue {
		public int status;
		public String status_reason;
	}

	/**
	 * Callers must handle null: any client other than HttpURLConnection is not traced here.
	 */
	public static IHelper start(TraceContext ctx, HttpcStepX step, HookArgs hook) {
		if (hook._this instanceof HttpURLConnection) {
			return new UrlConnectionHelper(ctx, step, (HttpURLConnection) hook._this);
		}
		return null;
	}

	static class UrlConnectionHelper implements IHelper {
		private HttpcStepX step;
		private HttpURLConnection conn;

		UrlConnectionHelper(TraceContext ctx, HttpcStepX step, HttpURLConnection conn) {
			this.step = step;
			this.conn = conn;
			URL url = conn.getURL();
			String path = url.getPath();
			if (path == null || path.length() == 0) {
				path = "/";
			}
			if (Configure.getInstance().trace_httpc_normalize_enabled) {
				path = HttpcURLNormBuilder.normalize(path);
			}
			ctx.httpc_url = path;
			ctx.httpc_host = url.getHost();
			// getPort() is -1 when the URL names no port; the scheme default is used then, e.g.
			// 443 for https.
			ctx.httpc_port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
			ctx.httpc_stepId = step.stepId;
			step.driver = "HttpURLConnection";
			// mtid 0 means the transaction carries no multi-trace id, so no headers are added.
			if (ConfMTrace.mtrace_enabled && ctx.mtid != 0) {
				// Headers can only be added before the request is sent; once connected the call is
				// traced without them.
				try {
					conn.setRequestProperty(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(step.stepId));
					conn.setRequestProperty(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
					if (ConfMTrace.stat_mtrace_enabled) {
						conn.setRequestProperty(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
					}
					if (ConfMTrace.mtrace_traceparent_enabled) {
						conn.setRequestProperty(ConfMTrace._trace_mtrace_traceparent_key,
								ctx.trasferMTID_TRACEPARENT(step.stepId));
					}
				} catch (IllegalStateException alreadyConnected) {
				}
			}
		}

		/**
		 * A failure that is not an HTTP error status (refused connection, timeout) is recorded as
		 * the call's exception; asking for the status then would open the connection again.
		 */
		public HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr) {
			// HttpURLConnection reports an HTTP error status by throwing FileNotFoundException
			// (404) or an IOException whose message contains "HTTP response code"; those still go
			// on to read the status.
			if (thr != null && thr instanceof FileNotFoundException == false
					&& String.valueOf(thr.getMessage()).indexOf("HTTP response code") < 0) {
				TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
				return null;
			}
			try {
				HttpcEndValue v = new HttpcEndValue();
				v.status = conn.getResponseCode();
				v.status_reason = conn.getResponseMessage();
				return v;
			} catch (Throwable t) {
				return null;
			}
		}
	}
}
