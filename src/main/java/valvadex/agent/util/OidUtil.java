/*
 * Builds an agent name by replacing each {key} in a pattern with a value from the setters or
 * setAttr, and hashes a name into an int id. Setters trim text to empty instead of keeping null,
 * so an unset value expands to "".
 */
package valvadex.agent.util;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Expands an agent name pattern. Keys: {type}, {ip}, {ip0}..{ip3} (octets from the left),
 * {pid}, {port}, {hostname}, {cmd} and {cmd1}, {cmd2}.. (words of the command, 1-based,
 * without a directory part), plus any key given with setAttr. An unknown key is kept as written.
 */
public class OidUtil {
	private String ip = "";
	private String hostName = "";
	private String cmd = "";
	private int port;
	private int pid;
	private String type = "";
	/**
	 * Looked up before the built-in keys, so setAttr can override them.
	 */
	private Map<String, String> attrs = new HashMap<String, String>();

	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	public void setIp(String ip) {
		this.ip = StringUtil.trimToEmpty(ip);
	}

	public void setHostName(String hostName) {
		this.hostName = StringUtil.trimToEmpty(hostName);
	}

	public void setCmd(String cmd) {
		this.cmd = StringUtil.trimToEmpty(cmd);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setType(String type) {
		this.type = StringUtil.trimToEmpty(type);
	}

	public void setAttr(String key, String value) {
		attrs.put(key, value);
	}

	public String mkOname(String pattern) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int open = pattern.indexOf('{', pos);
			int close = open < 0 ? -1 : pattern.indexOf('}', open);
			if (close < 0) {
				sb.append(pattern.substring(pos));
				return sb.toString();
			}
			sb.append(pattern.substring(pos, open));
			String key = pattern.substring(open + 1, close);
			String value = value(key);
			// An unknown key puts its braces back, so "{x}" stays "{x}".
			sb.append(value == null ? pattern.substring(open, close + 1) : value);
			pos = close + 1;
		}
	}

	private String value(String key) {
		if (attrs.containsKey(key))
			return StringUtil.trimToEmpty(attrs.get(key));
		if (key.equals("type"))
			return type;
		if (key.equals("ip"))
			return ip;
		if (key.equals("pid"))
			return Integer.toString(pid);
		if (key.equals("port"))
			return Integer.toString(port);
		if (key.equals("hostname"))
			return hostName;
		if (key.equals("cmd"))
			return cmd;
		if (key.startsWith("ip") && key.length() == 3 && Character.isDigit(key.charAt(2)))
			return part(StringUtil.split(ip, '.'), key.charAt(2) - '0');
		if (key.startsWith("cmd") && key.length() > 3 && Character.isDigit(key.charAt(3))) {
			// 1-based: with cmd "/opt/jdk/bin/java -jar a.jar", {cmd1} is the first word and the
			// next line cuts it to "java"; a word with no separator is kept whole.
			String word = part(StringUtil.tokenizer(cmd, " "), Integer.parseInt(key.substring(3)) - 1);
			return word.substring(Math.max(word.lastIndexOf('/'), word.lastIndexOf('\\')) + 1);
		}
		return null;
	}

	private static String part(String[] parts, int i) {
		// An index out of range or a null split gives "".
		if (parts == null || i < 0 || i >= parts.length)
			return "";
		return parts[i];
	}
}
