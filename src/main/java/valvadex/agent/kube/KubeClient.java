/*
 * Discovers the container id when KubeUtil cannot. getInstance starts one daemon thread whose
 * run() retries every 10 seconds until KubeUtil.container_id is set. Each pass tries
 * KubeUtil.loadContainerId and, if that leaves it empty, requestContainerId. That method reads the
 * pod resource from the API server over TLS, trusting only the service account's CA, and hands the
 * JSON to pick(). Failures are logged and retried on the next pass.
 */
package valvadex.agent.kube;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.tools.KubeUtil;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * Finds the pod's container id while none is known: each pass tries KubeUtil, then asks the
 * Kubernetes API server named by KUBERNETES_SERVICE_HOST / KUBERNETES_SERVICE_PORT for this pod
 * (POD_NAME) with the pod's service account, and takes the containerID of the container named
 * CONTAINER_NAME, or of the first one.
 */
public class KubeClient extends Thread {
	private static final String SA = "/var/run/secrets/kubernetes.io/serviceaccount/";
	private static final Pattern CONTAINER_ID = Pattern.compile("\"containerID\"\\s*:\\s*\"[a-z]+://([0-9a-f]+)\"");
	private static final Pattern NAME = Pattern.compile("^\\s*\"([^\"]*)\"");

	private static KubeClient instance;

	public static synchronized KubeClient getInstance() {
		if (instance == null) {
			instance = new KubeClient();
			instance.setName("ValvaDex-KubeClient");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		while (KubeUtil.container_id == null) {
			KubeUtil.loadContainerId();
			if (KubeUtil.container_id == null) {
				try {
					String id = requestContainerId();
					if (id != null) {
						KubeUtil.setContainerId(id);
					}
				} catch (Throwable t) {
					Logger.println("KubeClient", 60, t.toString());
				}
			}
			ThreadUtil.sleep(10000);
		}
	}

	private String requestContainerId() throws Exception {
		String host = System.getenv("KUBERNETES_SERVICE_HOST");
		String pod = Configure.POD_NAME;
		// Outside a cluster, the host variable, the pod name or a readable token is missing, and
		// the pass yields null without a request.
		if (host == null || pod == null || new File(SA + "token").canRead() == false) {
			return null;
		}
		String port = System.getenv("KUBERNETES_SERVICE_PORT");
		// An IPv6 host such as fd00::1 becomes [fd00::1], so its colons are not read as the port
		// separator.
		if (host.indexOf(':') >= 0) {
			host = "[" + host + "]";
		}
		String ns = new String(FileUtil.readAll(new File(SA + "namespace")), "UTF-8").trim();
		String token = new String(FileUtil.readAll(new File(SA + "token")), "UTF-8").trim();

		URL url = new URL("https://" + host + ":" + (port == null ? "443" : port) + "/api/v1/namespaces/" + ns + "/pods/" + pod);
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setSSLSocketFactory(clusterCa().getSocketFactory());
		con.setConnectTimeout(3000);
		con.setReadTimeout(5000);
		con.setRequestProperty("Authorization", "Bearer " + token);
		InputStream in = con.getInputStream();
		String json;
		try {
			json = new String(FileUtil.readAll(in), "UTF-8");
		} finally {
			FileUtil.close(in);
		}
		// A null CONTAINER_NAME makes pick take the first container status that carries an id.
		return pick(json, System.getenv("CONTAINER_NAME"));
	}

	static String pick(String pod, String name) {
		int i = pod.indexOf("\"containerStatuses\"");
		if (i < 0) {
			return null;
		}
		// one part per container status; a restarted container also names its previous id
		// under lastState, before its current one
		String[] parts = pod.substring(i).split("\"name\"\\s*:");
		// For "containerStatuses":[{"name":"app",...},{"name":"side",...}], parts[0] is the head
		// before the first name and is skipped by starting at 1, leaving one part for app and one
		// for side.
		for (int k = 1; k < parts.length; k++) {
			Matcher n = NAME.matcher(parts[k]);
			// NAME reads the quoted value at the start of the part, so only a part whose name
			// equals the wanted one is searched.
			if (name != null && (n.find() == false || n.group(1).equals(name) == false)) {
				continue;
			}
			String id = null;
			Matcher m = CONTAINER_ID.matcher(parts[k]);
			while (m.find()) {
				id = m.group(1);
			}
			if (id != null) {
				return id;
			}
		}
		return null;
	}

	private static SSLContext clusterCa() throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initializes an empty keystore, which setCertificateEntry requires.
		ks.load(null, null);
		InputStream in = new FileInputStream(SA + "ca.crt");
		try {
			int n = 0;
			// Every certificate in ca.crt is trusted, under the aliases ca0, ca1 and so on.
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				ks.setCertificateEntry("ca" + n++, c);
			}
		} finally {
			FileUtil.close(in);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers are given: the client proves itself with the bearer token, not a
		// certificate.
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}
}
