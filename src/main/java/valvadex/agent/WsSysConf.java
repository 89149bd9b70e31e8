/*
 * Keeps per-product system ids in a properties file named sysid.conf, keyed by the product number
 * as a decimal string such as 101. read loads the file once into the static map and answers later
 * calls from that map. reset updates the map and rewrites the file, and clear deletes the file.
 */
package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.util.CastUtil;
import valvadex.util.FileUtil;

public class WsSysConf {

	/**
	 * Stays null until a successful load or a reset; while it is null, read goes back to the file
	 * on every call.
	 */
	static Properties map = null;

	public static short read(short product) {
		if (map != null) {
			return (short) CastUtil.cint(map.getProperty(Short.toString(product)));
		}
		// 처음 로딩한다.
		// load from file
		String sysid_conf = System.getProperty("sysid.conf");
		File sysidConf;
		// A non-empty sysid.conf system property names the file directly; otherwise the file is
		// sysid.conf under valvadex.home, or under the working directory when that property is
		// unset.
		if (sysid_conf != null && sysid_conf.length() > 0) {
			sysidConf = new File(sysid_conf);
		} else {
			String home = System.getProperty("valvadex.home", ".");
			sysidConf = new File(home, "sysid.conf");
		}
		if (sysidConf.exists() == false) {
			return 0; // 존재하지 않는다.
		}
		byte[] b = FileUtil.readAll(sysidConf);
		if (b == null || b.length == 0) {
			return 0;
		}

		StringReader reader = null;
		try {
			reader = new StringReader(new String(b));
			Properties tmp = new Properties();
			tmp.load(reader);
			// The map is replaced only after a complete load, so a parse failure leaves it null
			// and returns 0.
			map = tmp;
			return (short) CastUtil.cint(map.getProperty(Short.toString(product)));
		} catch (Exception t) {
			Logger.println(t.toString(), t);
			return 0;
		} finally {
			FileUtil.close(reader);
		}

	}

	/**
	 * Rewrites the whole file from the map, one key=value line per entry. It always writes to
	 * valvadex.home/sysid.conf, even when read used a path given by the sysid.conf property. Values
	 * of zero or below are ignored.
	 */
	public static void reset(short prod, short sysid) {
		if (sysid <= 0)
			return;
		try {
			if (map == null) {
				map = new Properties();
			}
			map.setProperty(Short.toString(prod), Short.toString(sysid));
			String home = System.getProperty("valvadex.home", ".");
			File sysidConf = new File(home, "sysid.conf");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Every entry in the map is written, so ids for other products that were loaded
			// earlier are kept.
			for (Enumeration en = map.keys(); en.hasMoreElements(); ) {
				String key = (String) en.nextElement();
				String value = (String) map.getProperty(key);
				out.write((key + "=" + value + "\n").getBytes());
			}
			FileUtil.save(sysidConf, out.toByteArray());
		} catch (Throwable t) {
			Logger.println(t.toString(), t);
		}
	}

	public static void clear() {
		String home = System.getProperty("valvadex.home", ".");
		File sysidConf = new File(home, "sysid.conf");
		sysidConf.delete();
	}

}
