package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Random;
import java.util.zip.CRC32;

import valvadex.agent.Cypher;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;

/**
 * Test support: a collector on 127.0.0.1 that speaks the agent protocol with the project's own
 * classes.
 */
public class TestCollector {
	public final long pcode;
	public final byte[] secret = new byte[16];
	public final ServerSocket server;
	public Socket socket;
	public DataInputX in;
	public DataOutputX out;
	public Cypher session;
	public int transferKey;
	public byte[] handshake;
	public byte handshakeCode;
	public long handshakePcode;
	public int handshakeOid;

	public static class Frame {
		public byte code;
		public AbstractPack pack;
	}

	public TestCollector(long pcode) throws Exception {
		this.pcode = pcode;
		// Port 0 picks a free port; backlog 1 and loopback only.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// accept waits at most 20 s, so a test fails instead of hanging.
		server.setSoTimeout(20000);
		// A fresh random secret per collector, carried to the agent inside the access key.
		new Random().nextBytes(secret);
	}

	/** The valvadex.conf text that points an agent here. */
	public String conf() {
		return "accesskey=" + accessKey(pcode, secret) + "\nvalvadex.server.host=127.0.0.1\nvalvadex.server.port="
				+ server.getLocalPort() + "\n";
	}

	/** Accepts an agent and answers its key reset with a new session key. */
	public void accept() throws Exception {
		socket = server.accept();
		socket.setSoTimeout(10000);
		in = new DataInputX(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputX(new BufferedOutputStream(socket.getOutputStream()));
		// Frame layout as frame() writes it: leading byte, code, pcode long, oid int, trkey int,
		// then an int-length body.
		in.readByte();
		handshakeCode = in.readByte();
		handshakePcode = in.readLong();
		handshakeOid = in.readInt();
		in.readInt();
		// The handshake body is capped at 1024 bytes.
		byte[] body = in.readIntBytes(1024);
		Cypher master = new Cypher(secret, 0);
		handshake = master.decrypt(body, 0, body.length);

		byte[] key = new byte[16];
		new Random().nextBytes(key);
		// The reply carries the new key, the transfer key and the same int given to the session
		// Cypher.
		transferKey = 0x5eed;
		session = new Cypher(key, 0x0badf00d);
		byte[] reply = new DataOutputX().writeBlob(key).writeInt(transferKey).writeInt(0x0badf00d).toByteArray();
		// Encrypted with the master secret and echoing the handshake's code, pcode and oid, with
		// trkey 0.
		send(handshakeCode, handshakePcode, handshakeOid, 0, master.encrypt(reply));
	}

	/** Reads the next frame and opens its pack by the low two bits of its code. */
	public Frame read() {
		in.readByte();
		Frame f = new Frame();
		f.code = in.readByte();
		in.readLong();
		in.readInt();
		in.readInt();
		// Bodies over 8 MiB are not read.
		byte[] b = in.readIntBytes(8 * 1024 * 1024);
		// hide both hides and reveals, so the same call undoes a hidden body; codes 0 and 3 leave
		// the body plain.
		if ((f.code & 3) == 1)
			b = session.hide(b);
		else if ((f.code & 3) == 2)
			b = session.decrypt(b, 0, b.length);
		DataInputX d = new DataInputX(b);
		// The pack type comes first as a short.
		f.pack = PackEnum.create(d.readShort());
		f.pack.read(d);
		return f;
	}

	/** Skips frames until a pack of the type arrives. */
	@SuppressWarnings("unchecked")
	public <T> T next(Class<T> type) {
		while (true) {
			AbstractPack p = read().pack;
			if (type.isInstance(p))
				return (T) p;
		}
	}

	/**
	 * The leading byte is always 1.
	 */
	public static byte[] frame(int code, long pcode, int oid, int trkey, byte[] body) {
		return new DataOutputX().writeByte(1).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(trkey).writeIntBytes(body)
				.toByteArray();
	}

	public void send(int code, long pcode, int oid, int trkey, byte[] body) {
		out.write(frame(code, pcode, oid, trkey, body));
		out.flush();
	}

	public void close() throws Exception {
		if (socket != null)
			socket.close();
		server.close();
	}

	/**
	 * The access key as License documents it: Base64 of pcode, key length, key and CRC-32.
	 */
	static String accessKey(long pcode, byte[] key) {
		// 8 bytes pcode + 1 length byte + key + 4 bytes CRC = 13 + key length; a 16-byte key gives
		// 29 bytes.
		ByteBuffer b = ByteBuffer.allocate(13 + key.length);
		b.putLong(pcode).put((byte) key.length).put(key);
		CRC32 crc = new CRC32();
		// The CRC covers the first 9 + key length bytes, everything before it.
		crc.update(b.array(), 0, 9 + key.length);
		// Written right after the key; the cast keeps the CRC's low 32 bits.
		b.putInt((int) crc.getValue());
		return Base64.getEncoder().encodeToString(b.array());
	}
}
