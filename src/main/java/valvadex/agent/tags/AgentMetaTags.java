/*
 * Gathers the settings whose names start with tag@ into a sorted map and sends them as one
 * TagCountPack. Tags unchanged since the last send are held back until 300000 ms have passed.
 */
package valvadex.agent.tags;

import java.util.Properties;
import java.util.TreeMap;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;

/**
 * Sends the settings named tag@X as the agent's meta tags X (category "agent_meta"): when they
 * change, and every five minutes.
 */
public class AgentMetaTags {
	private static final String PREFIX = "tag@";
	private static TreeMap<String, String> last = new TreeMap<String, String>();
	private static long lastSent;

	public static synchronized void sendTags() {
		TreeMap<String, String> tags = new TreeMap<String, String>();
		Properties prop = Configure.getInstance().property;
		for (String key : prop.stringPropertyNames()) {
			if (key.startsWith(PREFIX)) {
				// The prefix is cut off, so the setting tag@team=a becomes tag team with value a.
				tags.put(key.substring(PREFIX.length()), prop.getProperty(key));
			}
		}
		long now = System.currentTimeMillis();
		// No tags means nothing is sent. The same tags within 300000 ms of the last send are
		// skipped, while any change is sent at once.
		if (tags.isEmpty() || (tags.equals(last) && now < lastSent + 300000)) {
			return;
		}
		last = tags;
		lastSent = now;
		TagCountPack p = new TagCountPack();
		p.category = "agent_meta";
		p.time = now;
		for (String key : tags.keySet()) {
			p.putTag(key, tags.get(key));
		}
		DataPackSender.send(p);
	}
}
