/*
 * Sends the agent's log-sink properties to the router as an AgentPropertyPack, rate-limited
 * through two shared static counters. Each property whose key starts with the prefix from
 * LogSinkInfo is copied with that prefix removed. Organisation name, host id for packaged agents
 * and fixed product fields are added, and the pack is stamped with the pcode and oid resolved by
 * LogSinkInfo.
 */
package valvadex.logsink.workspace;

import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.PkgConfig;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;

public class LogSinkAgentProperty {

	static long sent_count = 0;
	static long last_send = 0;

	public static void send() {
		Configure conf = Configure.getInstance();
		if (!conf.agent_property_enabled)
			return;

		if (!SecurityMaster.isWorkspace)
			return;

		long now = DateUtil.nanoToMillis();
		// The first two sends need 5 s between them and later ones need 5 min. For example, with
		// sent_count 2 and the last send 60000 ms ago, the method returns.
		if (sent_count < 2) {
			if (now - last_send < 5000)
				return;
		} else {
			if (now - last_send < 300000)
				return;
		}
		// The timestamp is updated before the initialization check, so a failed check still waits
		// out the interval before retrying.
		last_send = now;

		if (!LogSinkInfo.isInitialized())
			return;

		AgentPropertyPack pack = new AgentPropertyPack();
		Properties prop = conf.property;
		for (String key : prop.stringPropertyNames()) {
			if (key.startsWith(LogSinkInfo.PROPERTY_KEY_PREFIX)) {
				String value = prop.getProperty(key);
				// For example, "property701@service" is sent as "service".
				String key2 = key.substring(LogSinkInfo.PROPERTY_KEY_PREFIX.length());
				pack.put(key2, value);
			}
		}
		SecurityMaster secu = SecurityMaster.getInstance();
		pack.put("oname", secu.ONAME);
		if (PkgConfig.isPkgAgent()) {
			pack.put("host_id", PkgConfig.getHostId());
		}
		pack.put("prod_name", "applog");
		pack.put("prod_level", "standard");

		// A generic property@service fills in only when no prefixed service key was copied.
		if (pack.get("service") == null) {
			String service = prop.getProperty("property@service");
			if (service != null) {
				pack.put("service", service);
			}
		}

		pack.pcode = LogSinkInfo.getPcode();
		pack.oid = LogSinkInfo.getOid();
		sent_count++;
		DataPackSender.sendToRouter(pack);
		Logger.println("LogSinkAgentProperty service=" + AnsiPrint.yellow(pack.get("service")) + " anchorId="
				+ AnsiPrint.yellow(pack.get("anchorId")));

	}

}
