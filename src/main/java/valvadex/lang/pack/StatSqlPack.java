package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * SQL executions per (dbc, sql, service) for one period, one entry per index across the arrays.
 */
public class StatSqlPack extends AbstractPack {
	public int[] dbc;
	public int[] sql;
	public int[] service;
	public TimeCount[] stat;

	public short getPackType() {
		return PackEnum.STAT_SQL;
	}

	/**
	 * Index i of dbc, sql, service and stat forms one entry; read must follow this exact order
	 * because the fields carry no tags.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, dbc);
		writeArray(dout, sql);
		writeArray(dout, service);
		TimeCount.writeArray(dout, stat);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.dbc = readIntArray(din);
		this.sql = readIntArray(din);
		this.service = readIntArray(din);
		this.stat = TimeCount.readArray(din);
		return this;
	}
}
