/*
 * Holds one service's aggregates for a statistics period and moves them as a fixed, untagged
 * sequence. Every number is written as a decimal, then profiled as a boolean and appctx as text.
 * write and read walk the fields in the same order with no tags or version, so adding, removing or
 * reordering a field means changing both methods together.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Per-service aggregate of one statistics period, carried by StatTransactionPack.
 */
public class TransactionRec {
	public int count;
	public int error;
	public long time_sum;
	public int time_max;
	// 0 means no transaction yet; DataProfileAgent then takes the first elapsed.
	public int time_min;
	/**
	 * Together with count and time_sum this is enough to derive a variance. For example, elapsed 2
	 * and 4 give count 2, time_sum 6 and time_sqr_sum 20, so the mean is 3 and the variance is
	 * 20/2 - 9 = 1.
	 */
	public long time_sqr_sum;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int sql_count;
	public long sql_time;
	public int sql_fetch;
	public long sql_fetch_time;
	public int httpc_count;
	public long httpc_time;
	public long malloc_sum;
	public long cpu_sum;
	public int drop_profile;
	public boolean profiled;
	public String appctx;

	public void write(DataOutputX dout) {
		dout.writeDecimal(count);
		dout.writeDecimal(error);
		dout.writeDecimal(time_sum);
		dout.writeDecimal(time_max);
		dout.writeDecimal(time_min);
		dout.writeDecimal(time_sqr_sum);
		dout.writeDecimal(apdex_satisfied);
		dout.writeDecimal(apdex_tolerated);
		dout.writeDecimal(sql_count);
		dout.writeDecimal(sql_time);
		dout.writeDecimal(sql_fetch);
		dout.writeDecimal(sql_fetch_time);
		dout.writeDecimal(httpc_count);
		dout.writeDecimal(httpc_time);
		dout.writeDecimal(malloc_sum);
		dout.writeDecimal(cpu_sum);
		dout.writeDecimal(drop_profile);
		dout.writeBoolean(profiled);
		dout.writeText(appctx);
	}

	/**
	 * Fields declared int take the decimal narrowed by an int cast, while the long fields keep it
	 * whole.
	 */
	public TransactionRec read(DataInputX din) {
		this.count = (int) din.readDecimal();
		this.error = (int) din.readDecimal();
		this.time_sum = din.readDecimal();
		this.time_max = (int) din.readDecimal();
		this.time_min = (int) din.readDecimal();
		this.time_sqr_sum = din.readDecimal();
		this.apdex_satisfied = (int) din.readDecimal();
		this.apdex_tolerated = (int) din.readDecimal();
		this.sql_count = (int) din.readDecimal();
		this.sql_time = din.readDecimal();
		this.sql_fetch = (int) din.readDecimal();
		this.sql_fetch_time = din.readDecimal();
		this.httpc_count = (int) din.readDecimal();
		this.httpc_time = din.readDecimal();
		this.malloc_sum = din.readDecimal();
		this.cpu_sum = din.readDecimal();
		this.drop_profile = (int) din.readDecimal();
		this.profiled = din.readBoolean();
		this.appctx = din.readText();
		return this;
	}
}
