/*
 * Carries a metric name and its properties, written as the name, a decimal entry count, then a key
 * text and value text for each entry.
 */
package valvadex.lang.pack.open;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Description of one metric (its help text and type) for the OpenMx export.
 */
public class OpenMxHelp {
	public String metric;
	/**
	 * LinkedHashMap keeps put order, so write emits entries in the order they were added.
	 */
	public Map<String, String> property = new LinkedHashMap<String, String>();

	public OpenMxHelp() {
	}

	public OpenMxHelp(String metric) {
		this.metric = metric;
	}

	public void put(String key, String value) {
		property.put(key, value);
	}

	public void write(DataOutputX o) {
		o.writeText(metric);
		o.writeDecimal(property.size());
		for (Map.Entry<String, String> e : property.entrySet()) {
			o.writeText(e.getKey());
			o.writeText(e.getValue());
		}
	}

	/**
	 * Entries are added to whatever property already holds, and a repeated key keeps its last
	 * value. Reading into a fresh instance, as OpenMxHelpPack does, yields exactly the written
	 * entries.
	 */
	public OpenMxHelp read(DataInputX in) {
		this.metric = in.readText();
		int cnt = (int) in.readDecimal();
		for (int i = 0; i < cnt; i++) {
			property.put(in.readText(), in.readText());
		}
		return this;
	}
}
