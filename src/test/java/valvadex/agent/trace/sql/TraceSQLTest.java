/*
 * Checks TraceSQL's JDBC hooks. It covers a prepared statement whose SQL and bound parameters are
 * taken from prepare and set at start, fetch counting through rsNext, and a failing statement
 * marking the transaction's error class. It also covers statements with no running transaction
 * being turned into transactions of their own. SentProfiles.init in @BeforeClass sets up capture
 * of sent profiles so each test can look them up by service name.
 */
package valvadex.agent.trace.sql;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.SentProfiles;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

public class TraceSQLTest {

	@BeforeClass
	public static void init() {
		SentProfiles.init();
	}

	@Test
	public void preparedStatementStepAndFailingQueryMarkTheTransaction() {
		TraceContext ctx = TxTrace.startTx("load-cart");
		Object ps = new Object();
		TraceSQL.prepare(ps, "select * from cart where user=?");
		TraceSQL.set(ps, 1, "kim");
		// A null SQL here means the text is taken from the earlier prepare call on the same
		// object.
		Object stat = TraceSQL.start(ps, null);
		// While the statement is open, the bound parameter is visible in ctx.sqlParam and the
		// context reports active status 1.
		assertEquals("kim", ctx.sqlParam.toString());
		assertEquals(1, ctx.getActiveStatus());
		TraceSQL.end(stat, null, -1);
		// Two true results count two fetched rows and the false one ends the fetch, so
		// sqlFetchCount is 2.
		TraceSQL.rsNext(true);
		TraceSQL.rsNext(true);
		TraceSQL.rsNext(false);
		// The SQLException carries an SQLState and a vendor code; its class name is expected as
		// the transaction's error_class.
		TraceSQL.end(TraceSQL.start(new Object(), "delete from cart"), new SQLException("locked", "40001", 1205), -1);
		TxTrace.endTx(ctx, null);

		ProfilePack p = SentProfiles.find("load-cart");
		assertEquals(2, p.transaction.sqlCount);
		assertEquals(2, p.transaction.sqlFetchCount);
		assertEquals(SQLException.class.getName(), p.transaction.error_class);
		Step[] steps = SentProfiles.steps(p);
		assertEquals(HashUtil.hash("select * from cart where user=?"), ((SqlStepX) steps[0]).hash);
		assertEquals(0, ((SqlStepX) steps[0]).error);
		assertTrue(((SqlStepX) steps[1]).error != 0);
	}

	@Test
	public void statementOutsideTransactionBecomesItsOwn() {
		ConfTrace.trace_sql_detached_start_enabled = true;
		ConfTrace.trace_sql_detached_end_enabled = true;
		// A base time of 0 lets a detached statement of any duration become its own transaction.
		ConfTrace.trace_sql_detached_basetime = 0;
		try {
			Object stmt = new Object();
			Object stat = TraceSQL.start(stmt, "update stock set n=n-1");
			// the driver's own execute method under the one the application called
			assertNull(TraceSQL.start(stmt, "update stock set n=n-1"));
			TraceSQL.end(stat, null, 1);
			// The generated service name is built from the statement's leading verb.
			ProfilePack p = SentProfiles.find("[db.update]");
			assertNotNull(p);
			assertEquals(1, p.transaction.sqlCount);
			assertEquals(1, SentProfiles.steps(p).length);

			// the statement outlives the transaction that started it
			TraceContext ctx = TxTrace.startTx("async-job");
			// The statement starts inside async-job but ends after endTx, and the resulting name
			// includes that service.
			stat = TraceSQL.start(new Object(), "select 1 from dual");
			TxTrace.endTx(ctx, null);
			TraceSQL.end(stat, null, -1);
			assertNotNull(SentProfiles.find("[db.select] async-job"));

			// With a 60000 base time, an insert that ends at once is not turned into a
			// transaction.
			ConfTrace.trace_sql_detached_basetime = 60000;
			TraceSQL.end(TraceSQL.start(new Object(), "insert into t values(1)"), null, 1);
			assertNull(SentProfiles.find("[db.insert]"));
		} finally {
			// The ConfTrace flags are static, so they are set back in finally for the other tests.
			ConfTrace.trace_sql_detached_start_enabled = false;
			ConfTrace.trace_sql_detached_end_enabled = false;
			ConfTrace.trace_sql_detached_basetime = 500;
		}
	}
}
