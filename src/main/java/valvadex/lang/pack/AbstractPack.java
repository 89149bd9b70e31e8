/*
 * Each pack's header is written as variable-length decimals in a fixed order that read mirrors
 * exactly, and the int fields are narrowed back with casts. Subclasses write their body after this
 * header, and the two array helpers give them a length-prefixed encoding for int arrays.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.DateUtil;

/**
 * Common header of every pack: who sent it (pcode, oid, okind, onode) and when. Subclasses call
 * super.write / super.read before their own fields.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public int okind;
	public int onode;
	public long time;

	public abstract short getPackType();

	/**
	 * The order pcode, oid, okind, onode, time is the wire layout; reordering it breaks the
	 * reading of every pack.
	 */
	public void write(DataOutputX dout) {
		dout.writeDecimal(pcode);
		dout.writeDecimal(oid);
		dout.writeDecimal(okind);
		dout.writeDecimal(onode);
		dout.writeDecimal(time);
	}

	public Pack read(DataInputX din) {
		this.pcode = din.readDecimal();
		this.oid = (int) din.readDecimal();
		this.okind = (int) din.readDecimal();
		this.onode = (int) din.readDecimal();
		this.time = din.readDecimal();
		return this;
	}

	protected static void writeArray(DataOutputX dout, int[] v) {
		// A null array is written with length 0, so it reads back as an empty array, not null.
		int n = v == null ? 0 : v.length;
		dout.writeDecimal(n);
		for (int i = 0; i < n; i++) {
			dout.writeDecimal(v[i]);
		}
	}

	protected static int[] readIntArray(DataInputX din) {
		int[] v = new int[(int) din.readDecimal()];
		for (int i = 0; i < v.length; i++) {
			v[i] = (int) din.readDecimal();
		}
		return v;
	}

	/**
	 * Prints one tab-indented field per line, with time formatted by DateUtil.timestamp;
	 * subclasses append their own lines after this text.
	 */
	public String toFormatString() {
		StringBuilder buf = new StringBuilder();
		buf.append(getClass().getSimpleName()).append("\n");
		buf.append("\tpcode=").append(pcode).append("\n");
		buf.append("\toid=").append(oid).append("\n");
		buf.append("\tokind=").append(okind).append("\n");
		buf.append("\tonode=").append(onode).append("\n");
		buf.append("\ttime=").append(DateUtil.timestamp(time)).append("\n");
		return buf.toString();
	}
}
