/*
 * Asks the configured server for a system id over a separate, short-lived TCP connection that runs
 * apart from the long-lived session. requestForSysId throttles attempts, connects, and hands the
 * streams to prepareSysIdByServer. That method writes one framed request and reads one framed
 * reply. The static last_call timestamp is shared by all callers.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.WsKey;
import valvadex.util.FileUtil;

public class GetSysIdWithNewTCP {

	/**
	 * Cap on the reply payload: 8 * 1024 * 1024 = 8,388,608 bytes.
	 */
	final static int READ_MAX = 8 * 1024 * 1024;
	static long last_call = 0;

	public static short requestForSysId(int wsid, short platform, int oid) throws Throwable {
		long now = System.currentTimeMillis();
		// Any call within 5000 ms of the previous attempt returns 0 without connecting. For
		// example, a call at t=10,000 followed by one at t=13,000 returns 0. last_call is updated
		// before connecting, so failed attempts count too.
		if(now- last_call <5000){
			return 0;
		}
		last_call = now;
		Configure conf = Configure.getInstance();

		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int connection_timeout = conf.tcp_connection_timeout;

		Socket conn = new Socket();
		DataInputX in = null;
		DataOutputX out = null;
		try {
			conn.connect(new InetSocketAddress(InetAddress.getByName(host), port), connection_timeout);
			in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			// The 8-second read timeout applies only after the connection is made; connecting uses
			// tcp_connection_timeout.
			conn.setSoTimeout(8000);

			return prepareSysIdByServer(wsid, platform, oid, in, out);

		} finally {
			FileUtil.close(in);
			FileUtil.close(out);
			FileUtil.close(conn);
		}
	}

	static short prepareSysIdByServer(int wsid, short platform, int oid, DataInputX in, DataOutputX out) throws Throwable {
		try {
			// The pcode is derived from a workspace key built from wsid and platform, with the
			// third field 0.
			long pcode = new WsKey(wsid, platform, (short)0).toLongPcode();

			byte[] msg = new byte[0];

			int trkey = 0;

			// header: protocol marker, then the sysid request code
			out.writeByte(1);
			out.writeByte(-7);
			out.writeLong(pcode);
			out.writeInt(oid);
			out.writeInt(trkey);
			out.writeIntBytes(msg);
			out.flush();

			// The reply header fields are read only to advance the stream; only the payload is
			// used.
			in.readByte();
			in.readByte();
			in.readLong();
			in.readInt();
			in.readInt();
			byte[] data = in.readIntBytes(READ_MAX);

			// The first int of the payload is narrowed to short and becomes the sysid.
			return (short) new DataInputX(data).readInt();

		} catch (DataIOException e) {
			// The wrapped cause is rethrown so callers see the underlying I/O error.
			throw e.getCause();
		}
	}


}
