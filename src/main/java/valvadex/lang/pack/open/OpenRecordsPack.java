/*
 * Frames a list of records after the common pack header. Subclasses supply only the type code and
 * how one record is written and read, while this class writes the count and runs the loops.
 */
package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

/**
 * The header, a decimal record count, then the records.
 */
public abstract class OpenRecordsPack<T> extends AbstractPack {
	public List<T> records;

	public void setRecords(List<T> records) {
		this.records = records;
	}

	protected abstract void writeRecord(DataOutputX dout, T record);

	protected abstract T readRecord(DataInputX din);

	public void write(DataOutputX dout) {
		super.write(dout);
		// A null list is written as zero records, so the reader gets an empty list rather than
		// null.
		int cnt = records == null ? 0 : records.size();
		dout.writeDecimal(cnt);
		for (int i = 0; i < cnt; i++) {
			writeRecord(dout, records.get(i));
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		int cnt = (int) din.readDecimal();
		// read always replaces records with a new list, dropping any list set earlier.
		this.records = new ArrayList<T>(cnt);
		for (int i = 0; i < cnt; i++) {
			records.add(readRecord(din));
		}
		return this;
	}
}
