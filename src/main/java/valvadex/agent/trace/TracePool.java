package valvadex.agent.trace;

import valvadex.agent.conf.ConfPool;
import valvadex.agent.plugin.PluginCunstomPool;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.value.MapValue;

/**
 * Called by the code ConnectionPoolASM weaves around a pool's get-connection methods. The wait is
 * timed as the opening of a DB connection; then, with pool_stat_enabled, the PluginCunstomPool
 * plugin reads the pool's figures, which join the transaction's fields under the pool's id.
 */
public class TracePool {

	public static Object start() {
		return TraceSQL.startConnection(null);
	}

	public static void end(Object stat, String id, Object pool, Object conn, Throwable thr) {
		// The connection timing is closed first, even when the wait failed.
		TraceSQL.endConnection(stat, conn, thr);
		TraceContext ctx = TraceContextManager.getLocalContext();
		// A failed get, or pool_stat_enabled off, adds no figures.
		if (ctx == null || thr != null || ConfPool.pool_stat_enabled == false)
			return;
		MapValue figures = new MapValue();
		PluginCunstomPool.process(id, pool, figures);
		// A plugin that fills in nothing leaves the fields as they were.
		if (figures.table.isEmpty() == false)
			ctx.setExtraField(id, figures);
	}
}
