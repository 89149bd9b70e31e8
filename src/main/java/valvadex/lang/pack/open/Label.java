/*
 * One key=value label, written as two texts with the key first. readStatic reads them back in the
 * same order into a new Label, since the class has no no-argument constructor.
 */
package valvadex.lang.pack.open;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One name=value label of an OpenMx sample.
 */
public class Label {
	public String key;
	public String value;

	public Label(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public void write(DataOutputX o) {
		o.writeText(key);
		o.writeText(value);
	}

	public static Label readStatic(DataInputX in) {
		// Java evaluates arguments left to right, so the first text read becomes the key.
		return new Label(in.readText(), in.readText());
	}

	public String toString() {
		return key + "=" + value;
	}
}
