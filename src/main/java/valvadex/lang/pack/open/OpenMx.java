/*
 * Holds one metric sample, made of a name, optional key/value labels, a timestamp and a double
 * value, and moves it to and from a binary stream. write emits a zero byte, the metric text, a
 * one-byte label count, each label, then the timestamp and value, and read consumes the same
 * sequence in the same order.
 */
package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.DateUtil;

public class OpenMx {
	public String metric;
	public List<Label> label;
	public long timestamp;
	public double value;
	
	public OpenMx() {}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OpenMx [");
		sb.append(metric);
		// Null and empty label lists print the same, with no brackets.
		if (label != null && label.size() > 0) {
			sb.append(label);
		}
		sb.append(" ");
		sb.append(DateUtil.timestamp(timestamp));
		sb.append(" ");
		sb.append(value);
		sb.append("]");
		return sb.toString();
	}

	public OpenMx(String metric, long timestamp, double value) {
		this.metric = metric;
		this.timestamp = timestamp;
		this.value = value;
	}

	public OpenMx(String metric, long timestamp, double value, Label... label) {
		this(metric, timestamp, value);
		// Arrays.asList is fixed-size, so copying it into an ArrayList lets addLabel append later.
		this.label = new ArrayList<Label>(Arrays.asList(label));
	}

	/**
	 * The int is stored as its decimal text, so 42 becomes "42".
	 */
	public void addLabel(String key, int value) {
		this.addLabel(key, Integer.toString(value));
	}

	public void addLabel(String key, String value) {
		// The list is created on the first label, so instances with no labels keep it null.
		if (label == null) {
			label = new ArrayList<Label>();
		}
		label.add(new Label(key, value));
	}

	/**
	 * Field order here must match read exactly, or every later field is misaligned.
	 */
	public void write(DataOutputX o) {
		o.writeByte(0);
		o.writeText(metric);

		// A null list is written as count 0, the same as an empty one.
		int cnt = label == null ? 0 : label.size();
		o.writeByte(cnt);
		for (int i = 0; i < cnt; i++) {
			label.get(i).write(o);
		}

		o.writeLong(timestamp);
		o.writeDouble(value);
	}

	public OpenMx read(DataInputX in) {
		// The leading byte is consumed and ignored so the fields after it line up.
		in.readByte();
		this.metric = in.readText();
		// Masking makes the byte unsigned, so counts read back as 0 to 255 rather than negative.
		int cnt = in.readByte() & 0xff;
		// With a zero count the existing label field is left untouched.
		if (cnt > 0) {
			this.label = new ArrayList<Label>(cnt);
			for (int i = 0; i < cnt; i++) {
				this.label.add(Label.readStatic(in));
			}
		}
		this.timestamp = in.readLong();
		this.value = in.readDouble();
		return this;
	}

}
