/*
 * Runs one daemon thread, started by the first getInstance call. Every ten seconds, while confbase
 * is enabled and a host is set, it asks the confbase server for base settings. A differing reply
 * replaces BaseConfig.property and stamps BaseConfig.filetime; a failed round is logged and
 * retried after the next sleep.
 */
package valvadex.agent.conf.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * Polls the confbase server (confbase_host:confbase_port) for the base settings of confbase_id:
 * it sends the id as one UTF-8 line and reads the reply, in properties format, to the end of the
 * stream. A changed reply becomes BaseConfig.property.
 */
public class ConfBaseClientThread extends Thread {

	private static ConfBaseClientThread instance;

	/**
	 * Synchronized so that concurrent first calls create and start exactly one thread.
	 */
	public static synchronized ConfBaseClientThread getInstance() {
		if (instance == null) {
			instance = new ConfBaseClientThread();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			if (conf.confbase_enabled && conf.confbase_host.length() > 0) {
				try {
					Properties p = fetch(conf);
					// The first fetch always publishes, since property starts null; property is
					// written before filetime, so a reader that sees the new time and then reads
					// property finds the new set.
					if (p.equals(BaseConfig.property) == false) {
						BaseConfig.property = p;
						BaseConfig.filetime = System.currentTimeMillis();
					}
				} catch (Throwable t) {
					Logger.println("ConfBase", 60, "confbase " + conf.confbase_host + ":" + conf.confbase_port + " " + t);
				}
			}
			ThreadUtil.sleep(10000);
		}
	}

	private Properties fetch(Configure conf) throws Exception {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(conf.confbase_host, conf.confbase_port), conf.tcp_connection_timeout);
			socket.setSoTimeout(conf.tcp_so_timeout);
			OutputStream out = socket.getOutputStream();
			out.write((conf.confbase_id + "\n").getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			Properties p = new Properties();
			// load reads until the server closes the stream; tcp_so_timeout bounds each wait for
			// data.
			p.load(new InputStreamReader(in, "UTF-8"));
			return p;
		} finally {
			FileUtil.close(socket);
		}
	}
}
