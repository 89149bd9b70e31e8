package valvadex.agent.counter.task.res.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * Polls the ECS task metadata endpoint (ECS_CONTAINER_METADATA_URI, or its _V4 variant when
 * aws_ecs_metadata_uri_recent_enabled) every aws_ecs_stat_interval: the container's Docker stats
 * from /stats and the task's CPU limit from the limits path (aws_ecs_limits_uri_postfix).
 */
public class AwsEcsClientThread extends Thread {
	private static AwsEcsClientThread instance;

	/**
	 * Synchronized so that the first callers start only one polling thread.
	 */
	public static synchronized AwsEcsClientThread getInstance() {
		if (instance == null) {
			instance = new AwsEcsClientThread();
			instance.setName("ValvaDex-AwsEcsClient");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/** Container CPU in percent of the cores it may use, -1 before the first reading. */
	public volatile float cpu = -1;
	/** Memory used in percent of the container's limit, -1 before the first reading. */
	public volatile float mem = -1;
	/** Task CPU limit in cores (Limits.CPU), 0 when the task sets none. */
	volatile double limitCpu;

	public void run() {
		while (true) {
			try {
				String uri = metadataUri();
				// Outside ECS the variable is absent and nothing is read; the thread just keeps
				// sleeping.
				if (uri != null) {
					// Asked again on every poll while the limit is 0, which includes a task that
					// sets no CPU limit.
					if (ConfSysMon.aws_ecs_limits_uri_postfix_enabled && limitCpu == 0) {
						String task = get(uri + ConfSysMon.aws_ecs_limits_uri_postfix);
						String limits = section(task, "Limits");
						// A number of cores, such as 0.5.
						limitCpu = limits == null ? 0 : number(limits, "CPU");
					}
					update(get(uri + "/stats"));
				}
			} catch (Throwable t) {
				Logger.println("AwsEcsClient", 60, t.toString());
			}
			// Sleeps after a failure as well, so an unreachable endpoint is retried once per
			// interval.
			ThreadUtil.sleep(ConfSysMon.aws_ecs_stat_interval);
		}
	}

	void update(String stats) {
		String now = section(stats, "cpu_stats");
		String pre = section(stats, "precpu_stats");
		// Docker stats carry the current and the previous sample, so one request gives a delta.
		double cpuDelta = number(now, "total_usage") - number(pre, "total_usage");
		double sysDelta = number(now, "system_cpu_usage") - number(pre, "system_cpu_usage");
		double online = number(now, "online_cpus");
		if (online <= 0) {
			online = Runtime.getRuntime().availableProcessors();
		}
		// A limit at or above the online cores is ignored.
		double cores = limitCpu > 0 && limitCpu < online ? limitCpu : online;
		// A zero system delta keeps the previous cpu value.
		if (sysDelta > 0) {
			// For example, cpuDelta 2e8 over sysDelta 4e9 with 4 online cores and a limit of 1
			// core gives 20.
			cpu = (float) (cpuDelta / sysDelta * online / cores * 100);
		}
		String memory = section(stats, "memory_stats");
		double limit = number(memory, "limit");
		if (limit > 0) {
			mem = (float) (number(memory, "usage") * 100 / limit);
		}
		if (ConfSysMon.debug_aws_ecs_enabled) {
			Logger.println("AwsEcsClient", "cpu=" + cpu + " mem=" + mem + " limitCpu=" + limitCpu + " " + stats);
		}
	}

	private static String metadataUri() {
		if (ConfSysMon.aws_ecs_metadata_uri_recent_enabled) {
			String v4 = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
			if (v4 != null) {
				return v4;
			}
		}
		return System.getenv("ECS_CONTAINER_METADATA_URI");
	}

	private static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Three-second timeouts, so a stalled endpoint delays one poll instead of blocking the
		// thread.
		con.setConnectTimeout(3000);
		con.setReadTimeout(3000);
		InputStream in = con.getInputStream();
		try {
			return new String(FileUtil.readAll(in), "UTF-8");
		} finally {
			FileUtil.close(in);
		}
	}

	/**
	 * The object under key (matched with its quotes, so "cpu_stats" does not find
	 * "precpu_stats"), up to its closing brace.
	 */
	static String section(String json, String key) {
		// Only the first occurrence of the key is used.
		int i = json.indexOf("\"" + key + "\"");
		if (i < 0) {
			return null;
		}
		int start = json.indexOf('{', i);
		if (start < 0) {
			return null;
		}
		int depth = 0;
		for (int k = start; k < json.length(); k++) {
			char c = json.charAt(k);
			if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return json.substring(start, k + 1);
			}
		}
		// Unbalanced braces give null.
		return null;
	}

	static double number(String json, String key) {
		// A missing section reads as 0, just like a missing key.
		if (json == null) {
			return 0;
		}
		// Takes the first match: "\"limit\": 5.36870912E8" gives 536870912. The key goes into the
		// pattern unescaped.
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+]+)").matcher(json);
		return m.find() ? Double.parseDouble(m.group(1)) : 0;
	}
}
