/*
 * Sends an agent property pack to the router once the WSID and SYS_ID security ids are non-zero.
 * Sends are throttled: the first three need 5 s between them, later ones 5 minutes. The pack
 * carries configuration entries prefixed property@ (with the prefix stripped), identity and host
 * data, and on Java 9+ heap and physical memory figures. The heap maximum is read once and cached,
 * physical memory is re-read on each send, and -1 marks a figure that failed and is not tried
 * again.
 */
package valvadex.agent.boot;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.PkgConfig;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfProduct;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.AgentPropertyPack;
import valvadex.util.DateUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class AgentProperty {

	static long sent_count = 0;
	static long last_send = 0;

	public static synchronized void send() {
		Configure conf = Configure.getInstance();
		if (conf.agent_property_enabled == false) {
			return;
		}

		SecurityMaster secu = SecurityMaster.getInstance();

		if (secu.WSID == 0) {
			return;
		}

		if (secu.SYS_ID == 0) {
			Logger.println("not ready to send agent property, sysid=0");
			return;
		}
		long now = DateUtil.nanoToMillis();
		// Calls that are skipped return before last_send changes, so each interval counts from the
		// last real send.
		if (sent_count < 3) {
			if (now - last_send < 5000) // 처음 3번은 5초 간격으로 전송한다.
			{
				return;
			}
		} else {
			if (now - last_send < 300000) // 5분 간격으로 전송한다.
			{
				return;
			}
		}

		last_send = now;

		AgentPropertyPack pack = new AgentPropertyPack();

		Properties prop = conf.property;

		for (String key : prop.stringPropertyNames()) {
			if (key.startsWith("property@")) {
				String value = prop.getProperty(key);
				// A key property@team with value ops adds team=ops to the pack.
				String name = key.substring("property@".length());
				pack.put(name, value);
			}
		}

		pack.put("oname", secu.ONAME);
		
		if(StringUtil.isNotEmpty(KubeUtil.container_id)){
			pack.put("container", KubeUtil.container_id);
		}

		pack.put("prod_name", "application"); 

		pack.put("prod_level", ConfProduct.prod_level);

		// 과금 pkg
		if (PkgConfig.isPkgAgent()) {
			pack.put("host_id", PkgConfig.getHostId());
		}

		int cpu_cores = Runtime.getRuntime().availableProcessors();
		String host_ip = IPUtil.toString(secu.IP);
		pack.put("cpu_cores", String.valueOf(cpu_cores));
		pack.put("host_ip", host_ip);

		if (conf.agent_property_sys_enabled && SystemUtil.IS_JAVA_OVER9()) {
			// 0 means not read yet and -1 means the read failed; the heap maximum is fetched only
			// on the first pass and reused after that.
			if (javaHeapMax >= 0) {
				try {
					if (javaHeapMax == 0) {
						javaHeapMax = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
					}
					if (javaHeapMax > 0) {
						pack.put("javaHeapMax", Long.toString(javaHeapMax));
					}
				} catch (Throwable t) {
					javaHeapMax = -1;
				}
			}
			// Re-read on every send while non-negative; IBM JVMs and failures set -1, which stops
			// further tries.
			if (physicalMemTot >= 0) {
				try {
					if (!SystemUtil.IS_JAVA_IBM) {
						OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory
								.getOperatingSystemMXBean();
						physicalMemTot = os.getTotalPhysicalMemorySize();
					} else {
						physicalMemTot = -1;
					}
					if (physicalMemTot > 0) {
						pack.put("physicalMemTot", Long.toString(physicalMemTot));
					}
				} catch (Throwable t) {
					physicalMemTot = -1;
				}
			}
		}

		// Counts only packs that were actually sent; after the third, the spacing switches from 5
		// s to 5 minutes.
		sent_count++;
		DataPackSender.sendToRouter(pack);

	}
	private static long javaHeapMax = 0;
	private static long physicalMemTot = 0;

}
