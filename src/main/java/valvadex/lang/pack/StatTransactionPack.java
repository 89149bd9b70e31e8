/*
 * Serializes one period of transaction statistics as two parallel arrays. service[i] is the key of
 * stat[i], and each array is written with its own count.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One statistics period of transactions: stat[i] belongs to the service hash service[i].
 */
public class StatTransactionPack extends AbstractPack {
	public int[] service;
	public TransactionRec[] stat;

	public short getPackType() {
		return PackEnum.STAT_TRANSACTION;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		writeArray(dout, service);
		// A null stat array is written as count 0; otherwise each record writes itself in index
		// order.
		int n = stat == null ? 0 : stat.length;
		dout.writeDecimal(n);
		for (int i = 0; i < n; i++) {
			stat[i].write(dout);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.service = readIntArray(din);
		// The count read first sizes the array, then each slot is filled by a new TransactionRec
		// reading itself.
		this.stat = new TransactionRec[(int) din.readDecimal()];
		for (int i = 0; i < stat.length; i++) {
			stat[i] = new TransactionRec().read(din);
		}
		return this;
	}
}
