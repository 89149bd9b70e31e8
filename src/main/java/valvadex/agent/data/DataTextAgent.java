package valvadex.agent.data;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.lang.pack.TextPack;
import valvadex.util.IntKeyLinkedMap;

/**
 * The hash-to-text dictionaries. A text is sent once, as a TextPack of its dictionary's type, so the
 * collector can name the hash the other packs carry. Method names wait for sendMethodAfterBoot,
 * which the counter cycle calls once the session has been up a while. reset(), or a change of the
 * text_reset setting, sends every text again the next time it is added.
 */
public class DataTextAgent {
	/**
	 * Indexed by type & 0xff. Each TextTable puts itself here from its constructor, so a type maps
	 * to the last table made for it.
	 */
	private static final TextTable[] tables = new TextTable[256];

	public static final TextTable SERVICE = new TextTable((byte) 1);
	public static final TextTable SQL = new TextTable((byte) 2);
	public static final TextTable METHOD = new TextTable((byte) 3);
	public static final TextTable DBC = new TextTable((byte) 4);
	public static final TextTable MESSAGE = new TextTable((byte) 5);
	public static final TextTable HTTPC_URL = new TextTable((byte) 6);
	public static final TextTable HTTPC_HOST = new TextTable((byte) 7);
	public static final TextTable HTTP_DOMAIN = new TextTable((byte) 8);
	public static final TextTable REFERER = new TextTable((byte) 9);
	public static final TextTable USERAGENT = new TextTable((byte) 10);
	public static final TextTable LOGIN = new TextTable((byte) 11);
	public static final TextTable SPLIT_HTTP_HEADER = new TextTable((byte) 12);
	public static final TextTable MTRACE_SPEC = new TextTable((byte) 53);

	/**
	 * JDBC URL of each connection hash, filled by DBC.add.
	 */
	public static final IntKeyLinkedMap<String> DbcUrlMap = new IntKeyLinkedMap<String>().setMax(1000);

	private static DataTextAgent instance = new DataTextAgent();

	public static DataTextAgent getInstance() {
		return instance;
	}

	/**
	 * The last text_reset value seen. TextTable.add compares it with the current setting, and a
	 * change clears every table's sent map.
	 */
	private static int textReset = Configure.getInstance().text_reset;

	public void add(byte type, int hash, String text) {
		TextTable t;
		synchronized (tables) {
			// & 0xff maps negative bytes to 128..255. An unknown type gets a new table, which its
			// constructor registers.
			t = tables[type & 0xff];
			if (t == null)
				t = new TextTable(type);
		}
		t.add(hash, text);
	}

	/**
	 * Only the sent maps are cleared; method names still waiting for boot stay queued.
	 */
	public void reset() {
		synchronized (tables) {
			for (int i = 0; i < tables.length; i++) {
				if (tables[i] != null)
					tables[i].sent.clear();
			}
		}
	}

	public static void sendMethodAfterBoot() {
		// Set before the lists are swapped, so later adds send directly instead of queueing.
		METHOD.booted = true;
		List<Integer> hashes;
		List<String> texts;
		// The lists are swapped under the table's lock and sent outside it, so adds are not held
		// up while sending.
		synchronized (METHOD) {
			hashes = METHOD.waitHash;
			texts = METHOD.waitText;
			METHOD.waitHash = new ArrayList<Integer>();
			METHOD.waitText = new ArrayList<String>();
		}
		for (int i = 0; i < hashes.size(); i++) {
			METHOD.send(hashes.get(i), texts.get(i));
		}
	}

	public static class TextTable {
		final byte type;
		/**
		 * Capped by setMax(10000).
		 */
		final IntKeyLinkedMap<String> sent = new IntKeyLinkedMap<String>().setMax(10000);
		boolean booted;
		List<Integer> waitHash = new ArrayList<Integer>();
		List<String> waitText = new ArrayList<String>();

		TextTable(byte type) {
			this.type = type;
			tables[type & 0xff] = this;
		}

		public void add(int hash, String text) {
			// Hash 0 and null text are ignored: nothing is stored or sent.
			if (hash == 0 || text == null)
				return;
			// Recorded before the sent check, so the URL map is refreshed on every add, not only
			// on first send.
			if (this == DBC)
				DbcUrlMap.put(hash, text);
			int reset = Configure.getInstance().text_reset;
			if (reset != textReset) {
				textReset = reset;
				instance.reset();
			}
			if (sent.get(hash) != null)
				return;
			// Marked as sent before sending or queueing, so a hash goes out once per reset.
			sent.put(hash, text);
			// Before boot, method names are queued in order instead of sent.
			if (this == METHOD && !booted) {
				synchronized (this) {
					waitHash.add(hash);
					waitText.add(text);
				}
				return;
			}
			send(hash, text);
		}

		void send(int hash, String text) {
			TextPack p = new TextPack();
			p.xtype = type;
			p.hash = hash;
			p.text = text;
			DataPackSender.sent(p);
		}
	}
}
