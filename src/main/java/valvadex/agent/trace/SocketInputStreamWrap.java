package valvadex.agent.trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * Passes reads through to the socket's stream; a read that times out is recorded as a step of the
 * transaction running on the reading thread before the exception goes on to the caller.
 */
public class SocketInputStreamWrap extends InputStream {

	private static final String TITLE = "SOCKET-READ-TIMEOUT";
	private static final int TITLE_HASH = HashUtil.hash(TITLE);

	private final InputStream in;
	private final Socket socket;

	public SocketInputStreamWrap(InputStream in, Socket socket) {
		this.in = in;
		this.socket = socket;
	}

	public int read() throws IOException {
		try {
			return in.read();
		} catch (SocketTimeoutException e) {
			timeout(e);
			// Rethrown unchanged, so the caller sees the same timeout it would see without the
			// wrapper.
			throw e;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return in.read(b, off, len);
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	/**
	 * Skip, available and close pass straight through and record nothing.
	 */
	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	private void timeout(SocketTimeoutException e) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// A read on a thread outside a transaction records nothing.
		if (ctx == null) {
			return;
		}
		try {
			// The title is registered under its hash, because the step carries only the hash.
			DataTextAgent.MESSAGE.add(TITLE_HASH, TITLE);
			MessageStep step = new MessageStep();
			step.hash = TITLE_HASH;
			step.start_time = ctx.getElapsedTime();
			step.desc = socket.getRemoteSocketAddress() + " timeout=" + socket.getSoTimeout() + "ms";
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}
}
