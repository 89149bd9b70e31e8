/*
 * Runs real H2 statements inside a started transaction, through a driver loaded by
 * TransformingLoader. It checks what the woven JDBC classes record on that transaction: the
 * connection hash, the last SQL text, updated rows, statement and result-set counts, and the
 * answers of the woven nativeSQL.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

import valvadex.agent.TransformingLoader;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmSQL;
import valvadex.agent.trace.TraceContext;

public class JDBCStatementASMTest {

	@Test
	public void h2StatementsReachTraceSQL() throws Exception {
		Driver driver = (Driver) new TransformingLoader("org/h2/").loadClass("org.h2.Driver").newInstance();
		TraceContext ctx = TxTrace.startTx("jdbc-test");
		try {
			Connection con = driver.connect("jdbc:h2:mem:asmtest", new Properties());
			assertNotEquals("Driver.connect set the connection", 0, ctx.dbc_hash);
			con.createStatement().executeUpdate("create table t(id int, name varchar(10))");
			PreparedStatement ps = con.prepareStatement("insert into t values(?, ?)");
			ps.setInt(1, 7);
			ps.setString(2, "seven");
			assertEquals(1, ps.executeUpdate());
			// The prepared SQL text is kept with its ? placeholders, not with the bound values 7
			// and seven.
			assertEquals("insert into t values(?, ?)", ctx.sqlText);
			assertEquals(1, ctx.jdbc_update_record);
			ResultSet rs = con.createStatement().executeQuery("select name from t");
			rs.next();
			assertEquals("seven", rs.getString(1));
			// The table has one row, so this second next returns false, and rs_count is still
			// expected to be 1.
			rs.next();
			// Three statements ran: the create, the insert and the select.
			assertEquals(3, ctx.sql_count);
			assertEquals(1, ctx.rs_count);

			// the marker queries of DBSidUtil are answered by the woven nativeSQL
			assertEquals("0", con.nativeSQL(AsmSQL.valvadex_dbtype));
			assertSame(AsmSQL.ok, con.nativeSQL(AsmSQL.valvadex));
			assertEquals((Integer) System.identityHashCode(con), AsmSQL.conMap.get());
			assertEquals("select 1", con.nativeSQL("select 1"));
			con.close();
		} finally {
			TxTrace.endTx(ctx, null);
		}
	}
}
