package valvadex.agent.net;

import java.util.LinkedList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;

/**
 * The collector session's traffic. Packs wait in two queues (add: net_send_queue1_size, addProfile:
 * net_send_queue2_size; the first is sent first) until the session is open. The sender writes each
 * as its pack type and body, protected by the flag's low two bits (0 none, 1 hide, 2 cypher with
 * the session keys of CypherConf), with the flag as the frame code; flag 4 goes one-way. The reader
 * takes the collector's frames (same layout; an empty body is a keep-alive) and serves the
 * ParamPack requests below, answering with the same id.
 */
public class TcpRequestMgr {
	/** The agent asks with its time; the answer's "time" is the collector's clock. */
	public static final int TIME_SYNC = 11;
	/** Answer "text": valvadex.conf as it is. */
	public static final int CONF_LOAD_TEXT = 21;
	/** Request "text" replaces valvadex.conf; answer "success". */
	public static final int CONF_SAVE_TEXT = 22;
	/** Answer "info": every setting with its value and default. */
	public static final int CONF_KEY_VALUE = 23;

	private static TcpRequestMgr instance;

	/**
	 * Synchronized so the sender and reader threads start only once. As daemons they never keep
	 * the JVM alive.
	 */
	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			// The threads read instance, which is assigned before either is started.
			Thread sender = new Thread("ValvaDex-TcpSender") {
				public void run() {
					instance.sendLoop();
				}
			};
			Thread reader = new Thread("ValvaDex-TcpReader") {
				public void run() {
					instance.readLoop();
				}
			};
			sender.setDaemon(true);
			reader.setDaemon(true);
			sender.start();
			reader.start();
		}
		return instance;
	}

	public static class Request {
		public final int flag;
		public final boolean flush;
		public final AbstractPack pack;

		Request(int flag, boolean flush, AbstractPack pack) {
			this.flag = flag;
			this.flush = flush;
			this.pack = pack;
		}
	}

	private final Configure conf = Configure.getInstance();
	private final LinkedList<Request> queue1 = new LinkedList<Request>();
	private final LinkedList<Request> queue2 = new LinkedList<Request>();
	private long sentCount;
	private long sentBytes;
	private long dropCount;
	private long nextTimeSync;

	public void add(int flag, boolean flush, AbstractPack p) {
		put(queue1, conf.net_send_queue1_size, new Request(flag, flush, p));
	}

	public void addProfile(int flag, boolean flush, AbstractPack p) {
		put(queue2, conf.net_send_queue2_size, new Request(flag, flush, p));
	}

	/**
	 * A full queue drops the pack, unless Configure.NO_DROP_PACK makes the caller wait for room.
	 */
	private synchronized void put(LinkedList<Request> q, int max, Request r) {
		// A while, not an if: notifyAll wakes every waiter, so room must be checked again.
		while (q.size() >= max) {
			if (!Configure.NO_DROP_PACK) {
				dropCount++;
				Logger.println("TcpQueue", 10, "send queue full, dropped " + r.pack.getClass().getSimpleName());
				return;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted caller returns with its pack neither queued nor counted as
				// dropped.
				return;
			}
		}
		q.add(r);
		// Wakes the sender waiting in take.
		notifyAll();
	}

	/**
	 * The next request to send, or null when nothing waits. Packs stay queued while the session is
	 * closed, so this also shows what the agent has handed over.
	 */
	public synchronized Request poll() {
		// queue2 is served only while queue1 is empty.
		Request r = queue1.isEmpty() ? queue2.poll() : queue1.poll();
		// Wakes callers that NO_DROP_PACK holds in put, now that there is room.
		if (r != null)
			notifyAll();
		return r;
	}

	/**
	 * Takes nothing once the session has closed, so packs wait for the next one.
	 */
	private synchronized Request take(TcpSession session, long timeout) {
		// Waits only when both queues are empty.
		if (isEmpty()) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
			}
		}
		// A pack polled while the session is closed would be lost, so it stays queued.
		return session.isOpen() ? poll() : null;
	}

	private void sendLoop() {
		TcpSession session = TcpSession.getInstance();
		while (true) {
			session.waitForConnection();
			checkTimeSync(session);
			// The 1 s timeout brings the loop back to re-check the connection and time sync even
			// when nothing is queued.
			Request r = take(session, 1000);
			if (r != null)
				send(session, r);
		}
	}

	private void send(TcpSession session, Request r) {
		try {
			byte[] b = new DataOutputX().writePack(r.pack).toByteArray();
			// The limit applies to the unprotected body.
			if (b.length > conf.net_send_max_bytes) {
				dropCount++;
				Logger.println("TcpSend", 10, r.pack.getClass().getSimpleName() + " of " + b.length + " bytes exceeds net_send_max_bytes");
				return;
			}
			b = protect(r.flag, b, true);
			// Unflushed frames would wait in the stream buffer, so the last one queued flushes.
			boolean flush = r.flush || isEmpty();
			boolean ok;
			// 4 & 3 is 0, so a one-way pack is never hidden or encrypted.
			if (r.flag == 4)
				ok = session.sendOneWay(r.pack.pcode, b, flush);
			else
				ok = session.send((byte) r.flag, flush, r.pack.getPackType(), b);
			// Only sends the session reports as done are counted. sentBytes counts the protected
			// length.
			if (ok) {
				sentCount++;
				sentBytes += b.length;
			}
		} catch (Throwable t) {
			// Catching Throwable keeps the sender thread alive; the failing pack is not retried.
			Logger.println("TcpSend", 10, "send " + r.pack.getClass().getSimpleName(), t);
		}
	}

	private synchronized boolean isEmpty() {
		return queue1.isEmpty() && queue2.isEmpty();
	}

	private static byte[] protect(int flag, byte[] b, boolean sending) {
		// A value of 3 in the low bits falls to default and leaves the body as it is.
		switch (flag & 3) {
		case 1:
			// The same hide call serves both sending and reading.
			return CypherConf.cypher.hide(b);
		case 2:
			return sending ? CypherConf.cypher.encrypt(b) : CypherConf.cypher.decrypt(b, 0, b.length);
		default:
			return b;
		}
	}

	/**
	 * Asks at once on every new connection, then every time_sync_interval_ms.
	 */
	private void checkTimeSync(TcpSession session) {
		long now = DateUtil.systime();
		// Cleared here so each new connection triggers exactly one immediate request.
		if (session.newly_opened) {
			session.newly_opened = false;
			nextTimeSync = now;
		}
		// newly_opened is cleared even while time sync is disabled.
		if (!conf.time_sync_enabled || now < nextTimeSync)
			return;
		// The next request is timed from this ask, not from the collector's answer.
		nextTimeSync = now + conf.time_sync_interval_ms;
		ParamPack p = new ParamPack();
		p.id = TIME_SYNC;
		p.time = now;
		DataPackSender.send(p, true);
	}

	private void readLoop() {
		TcpSession session = TcpSession.getInstance();
		while (true) {
			TcpReturn ret = session.read();
			// Keep-alives and the empty read result carry nothing to decode.
			if (ret.data == null || ret.data.length == 0)
				continue;
			if (ret.transfer_key != CypherConf.TRANSFER_KEY) {
				Logger.println("TcpRead", 10, "frame with a wrong transfer key dropped");
				continue;
			}
			try {
				// The frame code's low two bits choose the decoding, as on sending.
				DataInputX in = new DataInputX(protect(ret.code, ret.data, false));
				Pack p = PackEnum.create(in.readShort()).read(in);
				// Packs other than ParamPack are read and ignored.
				if (p instanceof ParamPack)
					process((ParamPack) p);
			} catch (Throwable t) {
				// Caught so one bad frame cannot stop the reader thread.
				Logger.println("TcpRead", 10, "bad request " + t);
			}
		}
	}

	private void process(ParamPack req) {
		ParamPack res = new ParamPack();
		res.id = req.id;
		switch (req.id) {
		case TIME_SYNC:
			// "time" is read through its string form. A time sync gets no answer.
			DateUtil.setServerTime(CastUtil.clong(CastUtil.cString(req.table.get("time"))));
			return;
		case CONF_LOAD_TEXT:
			res.put("text", conf.loadText());
			break;
		case CONF_SAVE_TEXT:
			res.put("success", new BooleanValue(conf.saveText(CastUtil.cString(req.table.get("text")))));
			break;
		case CONF_KEY_VALUE:
			res.put("info", conf.getKeyValueInfo());
			break;
		default:
			// Unknown ids get no answer.
			return;
		}
		DataPackSender.sendResponse(res);
	}

	public void logSelf(CounterPack1 p) {
		Logger.println("TcpSelf", "tps=" + p.tps + " active=" + p.active_tx_count + " heap="
				+ p.heap_use + "/" + p.heap_tot + " sent=" + sentCount + " packs " + sentBytes + " bytes, dropped=" + dropCount);
	}
}
