package valvadex.logsink.watch;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginLogSink;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * While watchlog_enabled, follows the files of watchlog_files (comma separated) and sends each
 * new complete line as a LogSinkPack whose category is the file's name. A file is followed from
 * its end as first seen; one that shrinks was rotated and is read again from its start.
 */
public class WatchLogManager extends Thread {
	private static final int MAX_READ = 1024 * 1024;
	private static WatchLogManager instance;

	public static synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setName("ValvaDex-WatchLog");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private HashMap<String, Long> offsets = new HashMap<String, Long>();

	public void run() {
		while (true) {
			ThreadUtil.sleep(1000);
			if (ConfLogSink.watchlog_enabled == false) {
				continue;
			}
			String[] files = Configure.getInstance().getStringSet("watchlog_files", "", ",").getArray();
			for (int i = 0; i < files.length; i++) {
				try {
					check(new File(files[i]));
				} catch (Throwable t) {
					Logger.println("WatchLog", 60, files[i] + " " + t);
				}
			}
		}
	}

	void check(File file) throws Exception {
		String key = file.getPath();
		long len = file.length();
		Long off = offsets.get(key);
		if (off == null) {
			offsets.put(key, new Long(len));
			return;
		}
		long pos = off.longValue();
		if (len < pos) {
			pos = 0;
		}
		if (len == pos) {
			offsets.put(key, new Long(pos));
			return;
		}
		byte[] buf = new byte[(int) Math.min(len - pos, MAX_READ)];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.seek(pos);
			in.readFully(buf);
		} finally {
			FileUtil.close(in);
		}
		int start = 0;
		for (int i = 0; i < buf.length; i++) {
			if (buf[i] == '\n') {
				int end = i > start && buf[i - 1] == '\r' ? i - 1 : i;
				send(file.getName(), new String(buf, start, end - start, "UTF-8"));
				start = i + 1;
			}
		}
		// an unfinished last line waits for its end, unless it alone fills the buffer
		if (start == 0 && buf.length == MAX_READ) {
			send(file.getName(), new String(buf, "UTF-8"));
			start = buf.length;
		}
		offsets.put(key, new Long(pos + start));
	}

	private void send(String category, String line) {
		LogSinkPack p = new LogSinkPack();
		p.time = System.currentTimeMillis();
		p.category = category;
		p.content = line;
		PluginLogSink.process(p);
		DataPackSender.sendLogSink(p, false);
	}
}
