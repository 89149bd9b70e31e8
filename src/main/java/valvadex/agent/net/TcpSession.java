/*
 * Runs a single daemon thread that owns the agent's one TCP connection to the server and exposes
 * send and read over its streams. open() connects, then may ask the server for an auto oname and a
 * system id on the same socket. It then decides the agent's oname and oid and performs a key-reset
 * handshake. Only after that does it publish din, dout and socket. run() retries open with growing
 * pauses, then polls configuration counters and closes the session when they change, so the next
 * loop reopens it. send, sendOneWay and read all call close() on failure, which run() notices
 * through isOpen().
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.WsKey;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {
	private static TcpSession worker;

	/**
	 * Lazily creates and starts the singleton thread; synchronized so concurrent first calls
	 * create only one.
	 */
	public static synchronized TcpSession getInstance() {
		if (worker == null) {
			worker = new TcpSession();
			worker.setName("ValvaDex-TcpSession");
			worker.setDaemon(true);

			worker.start();
		}
		return worker;
	}

	private final Object closeLock = new Object();

	/**
	 * closeLock serialises closes coming from the reader, the senders and run(), and makes
	 * repeated closes harmless.
	 */
	public void close() {
		synchronized (closeLock) {
			if (din == null && dout == null && socket == null)
				return;
			// The "closed" message is logged only when an input stream existed, so a failed open
			// that never published streams logs nothing here.
			if (din != null)
				Logger.println("TcpClose",
						AnsiPrint.red("The ValvaDex Connection is closed: pcode=" + secuMaster.PCODE + " oid=" + secuMaster.OID
								+ " oname=" + System.getProperty("valvadex.oname")));
			// Zeroing last_connected_time marks the agent as disconnected for code that reads this
			// static.
			last_connected_time = 0;
			FileUtil.close(din);
			FileUtil.close(dout);
			FileUtil.close(socket);
			socket = null;
			din = null;
			dout = null;
		}
	}

	/**
	 * Returns false until getInstance() has created the worker.
	 */
	public static boolean isStaticOpen() {
		if (worker == null)
			return false;
		return worker.socket != null;
	}

	public boolean isOpen() {
		return socket != null;
	}

	protected Socket socket = null;
	DataInputX din = null;
	DataOutputX dout = null;
	/**
	 * Set to true on every successful open; nothing in this class clears it.
	 */
	public boolean newly_opened = false;

	public static long last_connected_time = 0;

	/**
	 * Hardware-address lookup is attempted only on Java newer than 1.5; the flag is turned off for
	 * good after the first failure.
	 */
	protected static boolean okMacAddress = !SystemUtil.IS_JAVA_1_4 && !SystemUtil.IS_JAVA_1_5;

	/**
	 * Snapshots of the configuration counters; when the live value differs, the oname is requested
	 * again or the name properties are cleared.
	 */
	private static int auto_oname_reset = Configure.getInstance().auto_oname_reset;
	public static int valvadex_name_reset = Configure.getInstance().valvadex_name_reset;

	public boolean open() {
		if (isOpen())
			return true;

		// No connection is attempted without a project code or while TCP sessions are not allowed.
		if (secuMaster.PCODE == 0)
			return false;

		if (Configure.TCP_SESSION_ALLOWED == false)
			return false;

		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int connection_timeout = conf.tcp_connection_timeout;
		int so_timeout = conf.tcp_so_timeout;

		Socket conn = new Socket();

		try {
			conn.connect(new InetSocketAddress(InetAddress.getByName(host), port), connection_timeout);

			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));

			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();

			if (Configure.getInstance().auto_oname_enabled) {
				String oname = System.getProperty("valvadex.oname");
				// The server is asked for an oname when none is set yet or when the reset counter
				// has changed since the last request.
				if (StringUtil.isEmpty(oname) || auto_oname_reset != conf.auto_oname_reset) {
					// Pre-handshake exchanges use auto_oname_so_timeout; the normal so_timeout
					// replaces it later in open().
					conn.setSoTimeout(conf.auto_oname_so_timeout);
					prepareAutoOnameByServer(in, out, localAddr);
					auto_oname_reset = conf.auto_oname_reset;
				}
			}

			if (SecurityMaster.isWorkspace) {
				// A workspace agent must obtain a sysid before the handshake; a reply of zero or
				// less aborts the open.
				if (secuMaster.SYS_ID == 0) {
					conn.setSoTimeout(conf.auto_oname_so_timeout);
					int sysid = prepareSysIdByServer(in, out);
					if (sysid <= 0) {
						// The new socket is closed directly, while close() clears any streams left
						// over from an earlier session.
						FileUtil.close(conn);
						close();
						return false;
					}
				}
			}

			conn.setSoTimeout(so_timeout);
			if (conf.recvBuf > 0)
				conn.setReceiveBufferSize(conf.recvBuf);
			if (conf.sendBuf > 0)
				conn.setSendBufferSize(conf.sendBuf);
			Logger.println("TcpOpen",
					"SendBufferSize: " + conn.getSendBufferSize() + ", ReceiveBufferSize : " + conn.getReceiveBufferSize());

			int mac = 0;
			try {
				if (okMacAddress) {
					NetworkInterface netif = NetworkInterface.getByInetAddress(local);
					if (netif != null) {
						byte[] macBytes = netif.getHardwareAddress();
						// The MAC hash stays 0 when the interface has no hardware address or
						// cannot be found.
						mac = macBytes == null ? 0 : HashUtil.hash(macBytes);
					}

				}
			} catch (Throwable t) {
				okMacAddress = false;
			}

			// When the name-reset counter changes, the name, oname and oid properties are cleared
			// so decideAgentOnameOid derives them afresh.
			if (valvadex_name_reset != Configure.getInstance().valvadex_name_reset) {
				try {
					System.clearProperty("valvadex.name");
					System.clearProperty("valvadex.oname");
					System.clearProperty("valvadex.oid");
				} catch (Throwable ig) {
				}
				valvadex_name_reset = Configure.getInstance().valvadex_name_reset;
			}

			// Must run before keyReset(), which reads the ONAME, IP and OID decided here.
			secuMaster.decideAgentOnameOid(localAddr, mac);

			try {
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("TcpOpen", 10, "fail to reset the tcp session key " + host + ":" + port, ie);
				FileUtil.close(conn);
				close();
				return false;
			}

			// readKeyReset returns null unless the reply carries this agent's pcode and oid; the
			// returned bytes become the new network cypher key.
			byte[] data = readKeyReset(in);
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				return false;
			} else {
				CypherConf.updateNetCypherKey(data);
			}

			// The fields are published only after the handshake succeeds, so isOpen() being true
			// means the streams are ready to use.
			this.din = in;
			this.dout = out;
			this.socket = conn;
			newly_opened = true;
			if (SecurityMaster.isWorkspace) {
				Logger.println("TcpOpen", AnsiPrint
						.green("The ValvaDex Connection is open: " + host + ":" + port + " ws=" + WsKey.createFromPcode(secuMaster.PCODE) + " oid="
								+ secuMaster.OID + " oname=" + System.getProperty("valvadex.oname")));
			} else {
				Logger.println("TcpOpen", AnsiPrint
						.green("The ValvaDex Connection is open: " + host + ":" + port + " pcode=" + secuMaster.PCODE + " oid="
								+ secuMaster.OID + " oname=" + System.getProperty("valvadex.oname")));
			}

			connection_localport = conn.getLocalPort();
			lastReceiveTime = last_connected_time = System.currentTimeMillis();
			return true;
		} catch (Throwable e) {
			// Any failure during open resets the local port, logs, and closes both the new socket
			// and any published state.
			connection_localport = 0;
			Logger.println("TcpOpen", 5, e.getMessage() + " " + host + ":" + port, e);
			FileUtil.close(conn);
			close();
			return false;
		}
	}

	private void prepareAutoOnameByServer(DataInputX in, DataOutputX out, String localAddr) throws Throwable {
		try {
			String auto_oname_prefix = conf.auto_oname_prefix;
			// A prefix containing "{" is expanded by OidUtil using the local IP, host name and
			// Java command line.
			if (auto_oname_prefix.indexOf("{") >= 0) {
				OidUtil ou = new OidUtil();
				ou.setIp(localAddr);
				ou.setHostName(SysJMX.getHostName());
				ou.setCmd(System.getProperty("sun.java.command"));
				auto_oname_prefix = ou.mkOname(conf.auto_oname_prefix);
			}

			DataOutputX pout = new DataOutputX();
			pout.writeText(auto_oname_prefix);
			pout.writeInt(IPUtil.toInt(localAddr));

			byte[] msg = pout.toByteArray();
			// The payload is encrypted whenever cypher_level is above 0, and the reply is
			// decrypted under the same condition.
			if (conf.cypher_level > 0) {
				msg = secuMaster.cypher.encrypt(msg);
			}

			int trkey = 0;
			// trkey is non-zero only at level 128, where it is built from bytes {1, 16, 0, 0}
			// because 128 / 8 = 16.
			if (conf.cypher_level == 128) {
				if (conf.cypher_level == 0) {
					trkey = 0;
				} else {
					byte b0 = 1;
					byte b1 = (byte) (conf.cypher_level / 8);
					trkey = DataInputX.toInt(new byte[] { b0, b1, 0, 0 }, 0);
				}
			}
			// header: protocol marker, then the auto oname request code
			out.writeByte(1);
			// Request code -4; the oid field is sent as 0 because the oid is not decided yet.
			out.writeByte(-4);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(0);
			out.writeInt(trkey);
			out.writeIntBytes(msg);
			out.flush();

			in.readByte();
			in.readByte();
			in.readLong();
			in.readInt();
			in.readInt();
			byte[] data = in.readIntBytes(READ_MAX);
			if (conf.cypher_level > 0) {
				data = secuMaster.cypher.decrypt(data, 0, data.length);
			}
			// The returned text becomes valvadex.oname, and valvadex.autoname records that the
			// server chose it.
			String oname = new DataInputX(data).readText();
			System.setProperty("valvadex.oname", oname);
			System.setProperty("valvadex.autoname", "true");
			Logger.info("TcpPre", "AUTO ONAME : " + oname);
		} catch (DataIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Sends the same frame as GetSysIdWithNewTCP, but with this agent's PCODE and the cypher-based
	 * trkey.
	 */
	private short prepareSysIdByServer(DataInputX in, DataOutputX out) throws Throwable {
		try {
			byte[] msg = new byte[0];

			int trkey = 0;
			if (conf.cypher_level == 128) {
				if (conf.cypher_level == 0) {
					trkey = 0;
				} else {
					byte b0 = 1;
					byte b1 = (byte) (conf.cypher_level / 8);
					trkey = DataInputX.toInt(new byte[] { b0, b1, 0, 0 }, 0);
				}
			}

			// header: protocol marker, then the sysid request code
			out.writeByte(1);
			out.writeByte(-7);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(0);
			out.writeInt(trkey);
			out.writeIntBytes(msg);
			out.flush();

			in.readByte();
			in.readByte();
			in.readLong();
			in.readInt();
			in.readInt();
			byte[] data = in.readIntBytes(READ_MAX);

			// The first payload int is narrowed to short; only positive values are stored in
			// valvadex.sysid.
			short sysid = (short) new DataInputX(data).readInt();

			if (sysid > 0) {
				System.setProperty("valvadex.sysid", String.valueOf(sysid));
				Logger.yellow("TcpInit", "sysid="+sysid);
			}else{
				Logger.yellow("TcpInit", "sysid="+sysid+" fail...");
			}

			// The workspace id is reset even for a non-positive sysid, after which open() aborts.
			secuMaster.resetWsid(sysid);
			return sysid;
		} catch (DataIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Blocks indefinitely, checking every 100 ms until run() has opened the connection.
	 */
	public void waitForConnection() {
		while (!isOpen()) {
			ThreadUtil.sleep(100);
		}
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			// During shutdown the session is closed and the flag is rechecked every 5 s.
			if (conf.shutdown) {
				if (isOpen())
					close();
				ThreadUtil.sleep(5000);
				continue;
			}
			// Back-off: 5 attempts with 1 s pauses, then 30 attempts with 5 s pauses, then one
			// attempt every 30 s until connected.
			for (int i = 0; i < 5; i++) {
				if (isOpen())
					break;
				else {
					if (open() == false)
						ThreadUtil.sleep(1000);
				}
			}
			for (int i = 0; i < 30; i++) {
				if (isOpen())
					break;
				else {
					if (open() == false)
						ThreadUtil.sleep(5000);
				}
			}
			while (!isOpen()) {
				if (open() == false)
					ThreadUtil.sleep(30000);
			}
			// The snapshots are resynced after connecting, so a change already handled by open()
			// does not cause an immediate close.
			auto_oname_reset = conf.auto_oname_reset;
			valvadex_name_reset = conf.valvadex_name_reset;

			// Counters are checked every 5 s; any change closes the session so the outer loop
			// reconnects with new names.
			while (isOpen() && conf.shutdown == false) {
				ThreadUtil.sleep(5000);
				if (conf.auto_oname_reset != auto_oname_reset) {
					if (Configure.getInstance().auto_oname_enabled) {
						try {
							// The oname is cleared only when auto oname is enabled, so the next
							// open() asks the server for a new one.
							System.clearProperty("valvadex.oname");
						} catch (Throwable t) {

						}
					}
					close();
				}
				if ((valvadex_name_reset != conf.valvadex_name_reset)) {
					close();
				}
			}
		}
	}

	/**
	 * Reads one reply frame and returns its payload, capped at 1024 bytes, only if the pcode and
	 * oid match this agent.
	 */
	protected byte[] readKeyReset(DataInputX in) {
		in.readByte();
		in.readByte();
		long pcode = in.readLong();
		// The int oid is widened to long only for the comparison below.
		long oid = in.readInt();
		in.readInt();
		byte[] data = in.readIntBytes(1024);
		if (pcode == SecurityMaster.getInstance().PCODE && oid == SecurityMaster.getInstance().OID) {
			return data;
		}
		return null;
	}

	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		// The handshake payload is the text "hello", then the agent's oname and IP, encrypted when
		// cypher_level is above 0.
		byte[] msg = new DataOutputX().writeText("hello").writeText(secu.ONAME).writeInt(secu.IP).toByteArray();
		if (conf.cypher_level > 0) {
			msg = secu.cypher.encrypt(msg);
		}

		DataOutputX out = new DataOutputX();
		out.writeByte(1);
		int trkey = 0;
		// 128-bit level asks the server for a new key, other levels send a plain init
		if (conf.cypher_level == 128) {
			out.writeByte(-1);
		} else {
			out.writeByte(-3);
			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				// Example: level 64 gives trkey from bytes {1, 8, 0, 0}; level 0 leaves trkey at
				// 0.
				byte b0 = 1;
				byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[] { b0, b1, 0, 0 }, 0);
			}
		}
		out.writeLong(SecurityMaster.getInstance().PCODE);
		out.writeInt(SecurityMaster.getInstance().OID);
		out.writeInt(trkey);

		out.writeIntBytes(msg);
		out.flush();
		return out.toByteArray();
	}

	protected final Object sendLock = new Object();
	public static int connection_localport = 0;

	/**
	 * Each frame is built in a local buffer and written under sendLock, so concurrent senders
	 * never interleave partial frames.
	 */
	public boolean send(byte code, boolean flush, short packType, byte[] b) {
		try {
			if (dout == null)
				return false;
			DataOutputX out = new DataOutputX();
			out.writeByte(1);
			out.writeByte(code);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(secuMaster.OID);
			out.writeInt(CypherConf.TRANSFER_KEY);
			out.writeIntBytes(b);
			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush)
					dout.flush();
			}
			return true;
			
		}catch (OutOfMemoryError t) {
			Logger.println("TcpSend", 10, t.getMessage());
		} catch (Throwable t) {
			Logger.println("TcpSend", 10, t);
		}
		close();
		return false;
	}

	/**
	 * The one-way frame differs from send(): marker 10, code 0, the caller's pcode, and the
	 * access-key hash in place of oid and transfer key.
	 */
	public boolean sendOneWay(long pcode, byte[] b, boolean flush) {
		try {
			if (dout == null)
				return false;
			DataOutputX out = new DataOutputX();
			out.writeByte(10);
			out.writeByte(0);
			out.writeLong(pcode);
			out.writeLong(conf.accessKeyHash);
			out.writeIntBytes(b);
			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush)
					dout.flush();
			}
			
			return true;
		} catch (Throwable t) {
			Logger.println("TcpOneWay", 10, t);
			close();
			return false;
		}
	}

	/**
	 * Updated by every successful read(); getLastRecvTime() reports the milliseconds elapsed since
	 * then.
	 */
	public static long lastReceiveTime = System.currentTimeMillis();
	final static int READ_MAX = 8 * 1024 * 1024;

	public static long getLastRecvTime() {
		return System.currentTimeMillis() - lastReceiveTime;
	}

	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();
	/**
	 * Shared instance returned when there is no connection, when a frame belongs to another pcode
	 * or oid, and after errors.
	 */
	static TcpReturn empty = new TcpReturn();

	public TcpReturn read() {
		try {
			if (din == null) {
				// The short sleep keeps a polling reader from spinning while disconnected.
				ThreadUtil.sleep(10);
				return empty;
			}
			TcpReturn out = new TcpReturn();
			din.readByte();
			out.code = din.readByte();
			long pcode = din.readLong();
			long oid = din.readInt();

			out.transfer_key = din.readInt();
			out.data = din.readIntBytes(READ_MAX);

			// The receive time is updated even for frames that are then discarded as not addressed
			// to this agent.
			lastReceiveTime = System.currentTimeMillis();
			if (pcode == secuMaster.PCODE && oid == secuMaster.OID) {
				return out;
			} else {
				return empty;
			}
		} catch (DataIOException e) {
			// Log detail depends on the cause; an IOException also reports the time since the last
			// receive.
			Throwable c = e.getCause();
			if (c == null) {
				Logger.println("TcpRead", 5, "read " + e);
			} else if (c instanceof IOException) {
				Logger.println("TcpRead", 5, "read " + c + " recvtime=" + getLastRecvTime());
			} else {
				Logger.println("TcpRead", 5, "read " + c, c);
			}
		} catch (Throwable t) {
			Logger.println("TcpRead", 5, "read ", t);
		}
		// Any read failure closes the session, which lets run() reconnect.
		close();
		return empty;
	}
}
