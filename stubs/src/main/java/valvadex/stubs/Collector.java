/*
 * Runs a local TCP server that the agent can connect to: main prints the valvadex.conf lines to
 * use, starts a console thread, then gives each accepted connection its own Session thread. A
 * Session reads frames until reading fails. A key-reset frame creates its cypher, adds it to the
 * shared sessions list and starts its keep-alive. Later data frames are unhidden or decrypted
 * according to the low two bits of their code, parsed through PackEnum and printed, with the
 * records inside a ZipPack printed one by one. TextPacks fill the shared texts map, which later
 * lets profile output show names instead of hashes. Console commands and time-sync answers go out
 * through request, which stamps the session's pcode and oid.
 */
package valvadex.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

import valvadex.agent.Cypher;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.License;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatStatusPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack1;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;

/**
 * Stand-in for the ValvaDex collector, which can't be had: not the real server, just enough of
 * it to try the agent on this machine. It listens on 127.0.0.1:<port>, issues the access key of a
 * pcode (License's format; or serves a key issued before), answers the handshake (auto oname -4,
 * sysid -7, key reset -1/-3), sends a keep-alive every 10 s, answers time sync, and prints one
 * line per pack the agents send. Console commands send the configuration requests to every
 * agent: "load" (valvadex.conf text), "info" (settings with values and defaults), "save <file>"
 * (replace valvadex.conf with that file).
 * <p>
 * Usage: Collector &lt;port&gt; &lt;pcode | access key issued before&gt;. A pcode whose high 32 bits
 * are a workspace id (e.g. 4294967296 for workspace 1) makes a workspace key, with which the
 * agent also sends its AgentPropertyPack.
 */
public class Collector {
	static final int READ_MAX = 8 * 1024 * 1024;
	static final SecureRandom random = new SecureRandom();
	static final List<Session> sessions = new ArrayList<Session>();
	/** Texts the agents sent, by (text type << 32 | hash), to name hashes in profiles. */
	static final Map<Long, String> texts = new HashMap<Long, String>();
	static final Map<String, Integer> onames = new HashMap<String, Integer>();
	static Cypher master;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: Collector <port> <pcode | access key>");
			return;
		}
		String accessKey = args[1].matches("-?\\d+") ? issue(Long.parseLong(args[1])) : args[1];
		License.Key key = License.getKey(accessKey);
		master = new Cypher(key.security_key, 0);
		System.out.println("# valvadex.conf for this stand-in (pcode " + key.pcode + ")");
		System.out.println("accesskey=" + accessKey);
		System.out.println("valvadex.server.host=127.0.0.1");
		System.out.println("valvadex.server.port=" + args[0]);
		System.out.println("agent_property_enabled=true");

		Thread console = new Thread() {
			public void run() {
				console();
			}
		};
		console.setDaemon(true);
		console.start();

		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		while (true) {
			new Session(server.accept()).start();
		}
	}

	/**
	 * License's format: Base64 of pcode, key length, a random AES key and a CRC-32 of them.
	 */
	static String issue(long pcode) {
		byte[] secret = new byte[16];
		random.nextBytes(secret);
		ByteBuffer b = ByteBuffer.allocate(13 + secret.length);
		b.putLong(pcode).put((byte) secret.length).put(secret);
		CRC32 crc = new CRC32();
		crc.update(b.array(), 0, 9 + secret.length);
		b.putInt((int) crc.getValue());
		return Base64.getEncoder().encodeToString(b.array());
	}

	static void console() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				ParamPack p = new ParamPack();
				if (line.equals("load")) {
					p.id = TcpRequestMgr.CONF_LOAD_TEXT;
				} else if (line.equals("info")) {
					p.id = TcpRequestMgr.CONF_KEY_VALUE;
				} else if (line.startsWith("save ")) {
					byte[] text = FileUtil.readAll(new File(line.substring(5).trim()));
					if (text == null) {
						System.out.println("cannot read " + line.substring(5).trim());
						continue;
					}
					p.id = TcpRequestMgr.CONF_SAVE_TEXT;
					p.put("text", new String(text, "UTF-8"));
				} else {
					System.out.println("commands: load | info | save <file>");
					continue;
				}
				synchronized (sessions) {
					for (int i = 0; i < sessions.size(); i++)
						sessions.get(i).request(p);
				}
			}
		} catch (Throwable t) {
			System.out.println("console: " + t);
		}
	}

	static class Session extends Thread {
		final Socket socket;
		final DataInputX in;
		final DataOutputX out;
		long pcode;
		int oid;
		int transferKey;
		Cypher cypher;

		Session(Socket socket) throws Exception {
			this.socket = socket;
			this.in = new DataInputX(new BufferedInputStream(socket.getInputStream()));
			this.out = new DataOutputX(new BufferedOutputStream(socket.getOutputStream()));
			setDaemon(true);
		}

		public void run() {
			try {
				while (true)
					frame();
			} catch (Throwable t) {
				if (cypher != null)
					System.out.println("closed oid=" + oid + " " + t);
			} finally {
				synchronized (sessions) {
					sessions.remove(this);
				}
				FileUtil.close(socket);
			}
		}

		void frame() throws Exception {
			byte marker = in.readByte();
			byte code = in.readByte();
			long pc = in.readLong();
			if (marker == 10) {
				in.readLong();
				print(read(in.readIntBytes(READ_MAX)));
				return;
			}
			int o = in.readInt();
			int trkey = in.readInt();
			byte[] body = in.readIntBytes(READ_MAX);
			switch (code) {
			case -4:
				autoOname(pc, body);
				break;
			case -7:
				send(-7, pc, o, 0, new DataOutputX().writeInt(1).toByteArray());
				break;
			case -1:
				keyReset(code, pc, o, 128, body);
				break;
			case -3:
				keyReset(code, pc, o, trkey == 0 ? 0 : ((trkey >> 16) & 0xff) * 8, body);
				break;
			default:
				data(code, body);
			}
		}

		/**
		 * The request is encrypted with the access key's cypher unless the agent runs with
		 * cypher_level=0; the answer is protected the same way.
		 */
		void autoOname(long pc, byte[] body) throws Exception {
			byte[] msg;
			boolean encrypted = true;
			try {
				msg = master.decrypt(body, 0, body.length);
			} catch (Exception plain) {
				msg = body;
				encrypted = false;
			}
			String prefix = new DataInputX(msg).readText();
			int n;
			synchronized (onames) {
				n = onames.containsKey(prefix) ? onames.get(prefix) + 1 : 1;
				onames.put(prefix, n);
			}
			byte[] name = new DataOutputX().writeText(prefix + "-" + n).toByteArray();
			send(-4, pc, 0, 0, encrypted ? master.encrypt(name) : name);
		}

		/**
		 * The answer is what CypherConf.updateNetCypherKey reads: the session key, transfer key
		 * and hide key, encrypted with the access key's cypher when the level is above 0.
		 */
		void keyReset(byte code, long pc, int o, int level, byte[] body) throws Exception {
			DataInputX msg = new DataInputX(level > 0 ? master.decrypt(body, 0, body.length) : body);
			msg.readText();
			String oname = msg.readText();
			byte[] key = new byte[level == 256 ? 32 : 16];
			random.nextBytes(key);
			int hide = random.nextInt();
			transferKey = random.nextInt();
			byte[] res = new DataOutputX().writeBlob(key).writeInt(transferKey).writeInt(hide).toByteArray();
			cypher = new Cypher(key, hide);
			pcode = pc;
			oid = o;
			send(code, pc, o, 0, level > 0 ? master.encrypt(res) : res);
			System.out.println("SESSION pcode=" + pc + " oid=" + o + " oname=" + oname + " cypher_level=" + level);
			synchronized (sessions) {
				sessions.add(this);
			}
			Thread keepAlive = new Thread() {
				public void run() {
					try {
						while (!socket.isClosed()) {
							Thread.sleep(10000);
							send(0, pcode, oid, transferKey, new byte[0]);
						}
					} catch (Throwable t) {
					}
				}
			};
			keepAlive.setDaemon(true);
			keepAlive.start();
		}

		void data(byte code, byte[] body) throws Exception {
			switch (code & 3) {
			case 1:
				body = cypher.hide(body);
				break;
			case 2:
				body = cypher.decrypt(body, 0, body.length);
				break;
			}
			AbstractPack p = read(body);
			print(p);
			if (p instanceof ParamPack && ((ParamPack) p).id == TcpRequestMgr.TIME_SYNC) {
				ParamPack res = new ParamPack();
				res.id = TcpRequestMgr.TIME_SYNC;
				res.put("time", System.currentTimeMillis());
				request(res);
			}
		}

		void request(ParamPack p) {
			try {
				p.pcode = pcode;
				p.oid = oid;
				send(0, pcode, oid, transferKey, new DataOutputX().writePack(p).toByteArray());
			} catch (Throwable t) {
				System.out.println("request to oid=" + oid + ": " + t);
			}
		}

		void send(int code, long pc, int o, int trkey, byte[] body) {
			synchronized (out) {
				out.writeByte(1).writeByte(code).writeLong(pc).writeInt(o).writeInt(trkey).writeIntBytes(body);
				out.flush();
			}
		}
	}

	static AbstractPack read(byte[] b) {
		DataInputX in = new DataInputX(b);
		AbstractPack p = PackEnum.create(in.readShort());
		p.read(in);
		return p;
	}

	static void print(AbstractPack p) throws Exception {
		if (p instanceof ZipPack) {
			ZipPack z = (ZipPack) p;
			if (z.status == 1)
				z.records = unzip(z.records);
			List<AbstractPack> list = z.getRecords();
			for (int i = 0; i < list.size(); i++)
				print(list.get(i));
			return;
		}
		System.out.println(p.getClass().getSimpleName() + " pcode=" + p.pcode + " oid=" + p.oid + " " + content(p));
	}

	static String content(AbstractPack p) {
		StringBuilder sb = new StringBuilder();
		if (p instanceof ParamPack) {
			ParamPack pp = (ParamPack) p;
			sb.append("id=").append(pp.id);
			StringEnumer en = pp.table.keys();
			while (en.hasMoreElements()) {
				String k = en.nextString();
				sb.append(' ').append(k).append('=').append(pp.table.get(k));
			}
		} else if (p instanceof CounterPack1) {
			CounterPack1 c = (CounterPack1) p;
			sb.append("tps=").append(c.tps).append(" cpu=").append(c.cpu).append(" pcpu=").append(c.cpu_proc).append(" heap=").append(c.heap_use).append('/')
					.append(c.heap_tot).append(" active=").append(c.active_tx_count);
		} else if (p instanceof AgentPropertyPack) {
			AgentPropertyPack ap = (AgentPropertyPack) p;
			StringEnumer en = ap.keys();
			while (en.hasMoreElements()) {
				String k = en.nextString();
				sb.append(k).append('=').append(ap.get(k)).append(' ');
			}
		} else if (p instanceof TextPack) {
			TextPack t = (TextPack) p;
			synchronized (texts) {
				texts.put(((long) t.xtype << 32) | (t.hash & 0xffffffffL), t.text);
			}
			sb.append("type=").append(t.xtype).append(" hash=").append(t.hash).append(" text=").append(t.text);
		} else if (p instanceof ProfilePack) {
			ProfilePack pp = (ProfilePack) p;
			sb.append("service=").append(text(1, pp.transaction.service)).append(" elapsed=").append(pp.transaction.elapsed);
			if (pp.transaction.error_class != null && pp.transaction.error_class.length() > 0)
				sb.append(" error=").append(pp.transaction.error_class).append(": ").append(pp.transaction.error_message);
			if (pp.transaction.cpuTime != 0)
				sb.append(" cpu=").append(pp.transaction.cpuTime);
			if (pp.transaction.mtid != 0)
				sb.append(" mtid=").append(pp.transaction.mtid).append(" caller=").append(pp.transaction.mcaller);
			sb.append(" steps:");
			Step[] steps = pp.profile == null ? new Step[0] : Step.toObjects(pp.profile);
			for (int i = 0; i < steps.length; i++)
				sb.append(" [").append(step(steps[i])).append(']');
		} else if (p instanceof EventPack) {
			sb.append(((EventPack) p).title).append(' ').append(((EventPack) p).message);
		} else if (p instanceof LogSinkPack) {
			sb.append(((LogSinkPack) p).category).append(": ").append(((LogSinkPack) p).content);
		} else {
			int records = records(p);
			if (records >= 0)
				sb.append("records=").append(records);
		}
		return sb.toString();
	}

	static int records(AbstractPack p) {
		if (p instanceof StatTransactionPack)
			return length(((StatTransactionPack) p).service);
		if (p instanceof StatSqlPack)
			return length(((StatSqlPack) p).sql);
		if (p instanceof StatHttpcPack)
			return length(((StatHttpcPack) p).url);
		if (p instanceof StatErrorPack)
			return length(((StatErrorPack) p).service);
		if (p instanceof StatRemoteIpPack)
			return length(((StatRemoteIpPack) p).ip);
		if (p instanceof StatStatusPack)
			return length(((StatStatusPack) p).status);
		if (p instanceof StatUserAgentPack1)
			return length(((StatUserAgentPack1) p).userAgent);
		if (p instanceof StatGeneralPack)
			return length(((StatGeneralPack) p).key);
		return -1;
	}

	static int length(int[] a) {
		return a == null ? 0 : a.length;
	}

	/** Types as DataTextAgent numbers its dictionaries. */
	static String step(Step s) {
		if (s instanceof SqlStepX)
			return "sql " + text(2, ((SqlStepX) s).hash) + " " + ((SqlStepX) s).elapsed + "ms";
		if (s instanceof MethodStepX)
			return "method " + text(3, ((MethodStepX) s).hash) + " " + ((MethodStepX) s).elapsed + "ms";
		if (s instanceof HttpcStepX)
			return "httpc " + text(6, ((HttpcStepX) s).url) + " " + ((HttpcStepX) s).elapsed + "ms";
		if (s instanceof MessageStep)
			return "message " + text(5, ((MessageStep) s).hash) + " " + ((MessageStep) s).desc;
		return s.getClass().getSimpleName();
	}

	static String text(int type, int hash) {
		synchronized (texts) {
			String t = texts.get(((long) type << 32) | (hash & 0xffffffffL));
			return t == null ? "#" + hash : t;
		}
	}

	static byte[] unzip(byte[] b) throws Exception {
		return FileUtil.readAll(new InflaterInputStream(new ByteArrayInputStream(b)));
	}
}
