/*
 * Checks that the period statistic packs produced by TimingSender.sendStat reflect the
 * transactions ended since the previous call. The helper end() runs a transaction through
 * StatError, MeterService and DataProfileAgent. sendStat then queues packs on TcpRequestMgr, and
 * drain() empties that queue so find() and rec() can pick out a pack type or a service row. The
 * collectors are shared singletons, so each test first calls sendStat(0) and drains. A second
 * sendStat at the end checks that the next period starts from nothing.
 */
package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatStatusPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;

public class TimingSenderTest {

	// Ends one transaction the way TxTrace does: error, meter, then DataProfileAgent.
	private static TxRecord end(String service, int elapsed, int status, int ip, boolean error) {
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.service_name = service;
		ctx.service_hash = HashUtil.hash(service);
		ctx.status = status;
		ctx.remoteIp = ip;
		TxRecord tx = new TxRecord();
		tx.service = ctx.service_hash;
		tx.elapsed = elapsed;
		if (error) {
			ErrorArg arg = new ErrorArg();
			arg.exception = new IllegalStateException("boom");
			arg.message = "boom";
			arg.setTraceCtx(ctx);
			// addError returns the error code and also stores it in arg.txErrorCode and the
			// exception class name in arg.className. The returned code is what the StatErrorPack
			// entry is later matched against.
			tx.error = StatError.getInstance().addError(arg);
			assertEquals(tx.error, arg.txErrorCode);
			assertEquals("java.lang.IllegalStateException", arg.className);
			tx.errorLevel = arg.level;
		}
		MeterService.getInstance().add(tx);
		ProfilePack p = new ProfilePack();
		p.transaction = tx;
		// The context carries the status and remoteIp that the test later expects to find in
		// StatStatusPack and StatRemoteIpPack.
		DataProfileAgent.sendProfile(ctx, p, false);
		return tx;
	}

	/**
	 * Polls until the queue returns null and keeps the packs in poll order. Emptying the queue
	 * also keeps one period's packs out of the next check.
	 */
	private static List<AbstractPack> drain() {
		List<AbstractPack> out = new ArrayList<AbstractPack>();
		TcpRequestMgr.Request r;
		while ((r = TcpRequestMgr.getInstance().poll()) != null) {
			out.add(r.pack);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(List<AbstractPack> packs, Class<T> type) {
		for (AbstractPack p : packs) {
			if (type.isInstance(p)) {
				return (T) p;
			}
		}
		return null;
	}

	/**
	 * service and stat are parallel arrays, so the row is the one whose service hash matches the
	 * name's hash. Returns null if the service is absent.
	 */
	private static TransactionRec rec(StatTransactionPack p, String service) {
		for (int i = 0; i < p.service.length; i++) {
			if (p.service[i] == HashUtil.hash(service)) {
				return p.stat[i];
			}
		}
		return null;
	}

	@Test
	public void periodPacksCarryTheEndedTransactions() {
		// closes the period left by other tests
		TimingSender.sendStat(0L);
		drain();
		// Three transactions: /a at 100 ms with status 200, /a at 3000 ms failing with status 500,
		// and /b at 10000 ms with status 200.
		end("/a", 100, 200, 0x7f000001, false);
		// tolerated by time, but an error is frustrated
		TxRecord failed = end("/a", 3000, 500, 0x7f000001, true);
		end("/b", 10000, 200, 0x7f000002, false);
		TimingSender.sendStat(300000L);
		List<AbstractPack> packs = drain();

		StatTransactionPack tp = find(packs, StatTransactionPack.class);
		assertEquals(300000L, tp.time);
		TransactionRec a = rec(tp, "/a");
		// For /a: count 2, one error, time_sum 100 + 3000 = 3100, min 100 and max 3000.
		assertEquals(2, a.count);
		assertEquals(1, a.error);
		assertEquals(3100, a.time_sum);
		assertEquals(100, a.time_min);
		assertEquals(3000, a.time_max);
		// Only the 100 ms call counts as satisfied; the 3000 ms one failed, so it is not counted
		// as tolerated either.
		assertEquals(1, a.apdex_satisfied);
		assertEquals(0, a.apdex_tolerated);
		TransactionRec b = rec(tp, "/b");
		assertEquals(1, b.count);
		// At 10000 ms /b is counted neither as satisfied nor as tolerated.
		assertEquals(0, b.apdex_satisfied + b.apdex_tolerated);

		StatStatusPack sp = find(packs, StatStatusPack.class);
		// Only the 500 row is asserted, and it must belong to /a with one call and one error; the
		// 200 rows pass unchecked.
		for (int i = 0; i < sp.status.length; i++) {
			if (sp.status[i] == 500) {
				assertEquals(HashUtil.hash("/a"), sp.service[i]);
				assertEquals(1, sp.stat[i].count);
				assertEquals(1, sp.stat[i].error);
			}
		}
		StatRemoteIpPack ip = find(packs, StatRemoteIpPack.class);
		for (int i = 0; i < ip.ip.length; i++) {
			// Two transactions came from 0x7f000001 and one from 0x7f000002.
			assertEquals(ip.ip[i] == 0x7f000001 ? 2 : 1, ip.count[i]);
		}
		StatErrorPack ep = find(packs, StatErrorPack.class);
		// Exactly one distinct error was raised, so there is one entry with count 1 whose code
		// equals the value addError returned.
		assertEquals(1, ep.error.length);
		assertEquals(failed.error, ep.error[0]);
		assertEquals(1, ep.count[0]);
		// The period also sends an ErrorSnapPack1 carrying the failing exception's class name.
		assertEquals("java.lang.IllegalStateException", find(packs, ErrorSnapPack1.class).className);

		// the next period starts empty
		TimingSender.sendStat(600000L);
		packs = drain();
		// Nothing ended after the previous sendStat, so neither pack type is sent.
		assertNull(find(packs, StatTransactionPack.class));
		assertNull(find(packs, StatErrorPack.class));
	}

	@Test
	public void sqlStepsAreCountedPerStatementAndService() {
		TimingSender.sendStat(0L);
		drain();
		// startTx opens the context that the following TraceSQL.start calls attach their steps to.
		TraceContext ctx = TxTrace.startTx("/orders");
		for (int i = 0; i < 2; i++) {
			TraceSQL.end(TraceSQL.start(new Object(), "select * from orders"), null, -1);
		}
		TraceSQL.end(TraceSQL.start(new Object(), "select bad"), new java.sql.SQLException("bad"), -1);
		TxTrace.endTx(ctx, null);
		// sendStat runs after endTx so the finished transaction's SQL steps belong to this period.
		TimingSender.sendStat(300000L);

		StatSqlPack p = find(drain(), StatSqlPack.class);
		// Two distinct statement texts give two rows, keyed by the SQL hash and both tied to
		// /orders.
		assertEquals(2, p.sql.length);
		for (int i = 0; i < p.sql.length; i++) {
			assertEquals(HashUtil.hash("/orders"), p.service[i]);
			boolean bad = p.sql[i] == HashUtil.hash("select bad");
			// "select bad" ran once and failed (count 1, error 1); the orders query ran twice
			// without error (count 2, error 0).
			assertEquals(bad ? 1 : 2, p.stat[i].count);
			assertEquals(bad ? 1 : 0, p.stat[i].error);
		}
		TimingSender.sendStat(600000L);
		assertNull(find(drain(), StatSqlPack.class));
	}
}
