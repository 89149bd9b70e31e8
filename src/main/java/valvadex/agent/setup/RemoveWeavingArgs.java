/*
 * Parses the tool's command line into five boolean switches and the set of values that follow -r
 * or -remove, which RemoveWeaving.main reads through the getters. The constructor walks args once:
 * a word starting with - is a switch, and any other word is a value, kept only while the last
 * switch was the remove switch.
 */
package valvadex.agent.setup;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

class RemoveWeavingArgs {

	/**
	 * parameter holds the remove set under the key remove only after that switch is seen, so
	 * getRemoveSet returns null before then; cmds has all five keys preset to false.
	 */
	private Map<String, LinkedHashSet<String>> parameter = new HashMap<String, LinkedHashSet<String>>();
	private Map<String, Boolean> cmds = new HashMap<String, Boolean>();

	public RemoveWeavingArgs(String[] args) {

		boolean isDebugParam = false;
		boolean isErrorParam = false;
		boolean isRemoveParam = false;

		String key = null;
		String value = null;

		int i = 0;

		LinkedHashSet<String> params = null;

		cmds.put("help", false);
		cmds.put("list", false);
		cmds.put("remove", false);
		cmds.put("debug", false);
		cmds.put("error", false);

		// Trace: -remove a b -d c gives the remove set {a, b} and debug true, while c is dropped
		// because -d ended collection. A second -r starts a new empty set, so -r a -r b keeps only
		// b, and a value before any switch is ignored.
		while (i < args.length) {

			// exist PARAM_KEY
			if (args[i].startsWith("-")) {
				key = args[i].substring(1);

				if (key == null) {
				} else if (isHelpKey(key)) {
					cmds.put("help", true);
					return;
				} else if (isListKey(key)) {
					cmds.put("list", true);
					return;
				}

				if (isDebugKey(key)) {
					cmds.put("debug", true);
					isDebugParam = true;
					isRemoveParam = false;
				}

				if (isErrorKey(key)) {
					cmds.put("error", true);
					isErrorParam = true;
					isRemoveParam = false;
				}

				// remove key 가 있을 경우 start
				if (isRemoveKey(key)) {
					params = new LinkedHashSet<String>();
					parameter.put("remove", params);
					cmds.put("remove", true);
					isRemoveParam = true;
					isDebugParam = false;
				}

				i++;

				// value without key
			} else {
				value = args[i];

				// remove start
				if (isRemoveParam) {
					if (value == null || value.length() == 0) {
						i++;
						continue;
					}
					// Duplicate values collapse in the LinkedHashSet, which keeps first-seen
					// order.
					params.add(value);
					value = null;
				}

				if (isDebugParam || isErrorParam) {
					i++;
					continue;
				}
				i++;
			}
		}
	}

	private boolean isHelpKey(String key) {
		return "h".equals(key) || "help".equals(key);
	}

	private boolean isListKey(String key) {
		return "l".equals(key) || "list".equals(key);
	}

	private boolean isRemoveKey(String key) {
		return "r".equals(key) || "remove".equals(key);
	}

	private boolean isDebugKey(String key) {
		return "d".equals(key) || "debug".equals(key);
	}

	private boolean isErrorKey(String key) {
		return "e".equals(key) || "error".equals(key);
	}

	public LinkedHashSet<String> getRemoveSet(String key) {
		return parameter.get(key);
	}
	
	/**
	 * Each getter unboxes cmds.get(key), so it needs one of the five preset keys; the key passed
	 * in, not the method name, picks the flag.
	 */
	public boolean getError(String key) {
		return cmds.get(key);
	}

	public boolean getDebug(String key) {
		return cmds.get(key);
	}

	public boolean getHelp(String key) {
		return cmds.get(key);
	}
	
	public boolean getList(String key) {
		return cmds.get(key);
	}

	public boolean getRemove(String key) {
		return cmds.get(key);
	}
}
