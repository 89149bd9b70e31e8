/*
 * Fills the cloud identity fields of a ParamPack from the configured metadata service, trying AWS
 * first and Azure only when no AWS address is set. Each value comes from one small HTTP request
 * through http(), which returns the trimmed response body. A failing request ends update and is
 * only logged.
 */
package valvadex.agent.boot;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.lang.pack.ParamPack;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

/**
 * With kic_enabled, asks the cloud's instance-metadata service for this host's identity and puts
 * it in the boot pack (cloud.platform, cloud.instance_id, cloud.instance_type, cloud.region,
 * cloud.zone). The service address is never built in: AWS from the setting kic_aws_metadata_url
 * or env AWS_EC2_METADATA_SERVICE_ENDPOINT, Azure from kic_azure_metadata_url or env
 * AZURE_METADATA_ENDPOINT. HAS_CHECKED is set once a service has answered.
 */
public class CloudPlatformHelper {
	public static boolean HAS_CHECKED = false;

	public static void update(ParamPack param) {
		if (!ConfAgentTags.kic_enabled)
			return;
		Configure conf = Configure.getInstance();
		try {
			// The environment variable is passed as getValue's default, used when the setting is
			// absent.
			String aws = conf.getValue("kic_aws_metadata_url", System.getenv("AWS_EC2_METADATA_SERVICE_ENDPOINT"));
			if (StringUtil.isNotEmpty(aws)) {
				// A session token comes first, from a PUT carrying a 60-second lifetime header;
				// each GET below sends it back in X-aws-ec2-metadata-token.
				String token = http("PUT", aws + "/latest/api/token", "X-aws-ec2-metadata-token-ttl-seconds", "60");
				String m = aws + "/latest/meta-data/";
				String h = "X-aws-ec2-metadata-token";
				param.put("cloud.instance_id", http("GET", m + "instance-id", h, token));
				param.put("cloud.instance_type", http("GET", m + "instance-type", h, token));
				param.put("cloud.zone", http("GET", m + "placement/availability-zone", h, token));
				param.put("cloud.region", http("GET", m + "placement/region", h, token));
				param.put("cloud.platform", "aws");
				// This is set only after all four lookups have answered. Any exception jumps to
				// the catch, which leaves earlier puts in the pack and leaves Azure untried.
				HAS_CHECKED = true;
				return;
			}
			String azure = conf.getValue("kic_azure_metadata_url", System.getenv("AZURE_METADATA_ENDPOINT"));
			if (StringUtil.isNotEmpty(azure)) {
				String m = azure + "/metadata/instance/compute/";
				String q = "?api-version=2021-02-01&format=text";
				// Each compute field is read as plain text, with the Metadata: true header.
				param.put("cloud.instance_id", http("GET", m + "vmId" + q, "Metadata", "true"));
				param.put("cloud.instance_type", http("GET", m + "vmSize" + q, "Metadata", "true"));
				param.put("cloud.zone", http("GET", m + "zone" + q, "Metadata", "true"));
				param.put("cloud.region", http("GET", m + "location" + q, "Metadata", "true"));
				param.put("cloud.platform", "azure");
				HAS_CHECKED = true;
			}
		} catch (Throwable t) {
			Logger.println("CloudPlatform", 60, t.toString());
		}
	}

	private static String http(String method, String url, String header, String value) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = null;
		try {
			// One-second connect and read limits keep update from stalling long when no service
			// answers.
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			con.setRequestMethod(method);
			con.setRequestProperty(header, value);
			in = con.getInputStream();
			return new String(FileUtil.readAll(in), "UTF-8").trim();
		} finally {
			FileUtil.close(in);
			con.disconnect();
		}
	}
}
