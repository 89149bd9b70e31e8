/*
 * Rebuilds the running agent jar without chosen weaving entries, or lists those entries, as a
 * command-line tool. main parses arguments through RemoveWeavingArgs, then has getJarFilePath
 * (with getURL and getFilePathFromURL) fill the static path fields from the location of this
 * class. It then either prints the weaving list or maps the remove values to entry names and hands
 * them to process, which copies the jar into an out directory beside it. main sets the static
 * flags and sets before the other methods read them, so getJarFilePath has to run before
 * printWeavingList or process.
 */
package valvadex.agent.setup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import valvadex.ASMVersion;
import valvadex.Version;
import valvadex.agent.asm.IASM;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.logo.Logo;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.SystemUtil;

public class RemoveWeaving {

	/**
	 * isDebugMode comes from the -d switch and adds output in main, getURL and printError;
	 * isErrorMode decides in printError whether a stack trace is printed.
	 */
	public static boolean isDebugMode = false;
	public static boolean isErrorMode = false;

	public static boolean cmdHelp = false;
	public static boolean cmdList = false;
	public static boolean cmdRemove = false;

	public static boolean show_dir = false;
	public static boolean show_file = false;

	/**
	 * removeShell is replaced in main by the set from RemoveWeavingArgs, in argument order, and is
	 * null when no remove switch was given; removed collects the entry names that process left
	 * out, for the debug report.
	 */
	private static LinkedHashSet<String> removeShell = new LinkedHashSet<String>();
	private static LinkedHashSet<String> removed = new LinkedHashSet<String>();

	/**
	 * Filled by getJarFilePath and getURL: the full jar path, the part after its last slash and
	 * the part before it. Each stays null if getJarFilePath returns early.
	 */
	private static URL classUrlPath;
	private static String jarFilePathFullName;
	private static String jarFileName;
	private static String jarFilePath;

	/**
	 * Every exit path goes through endProcess: status 0 after help, a list or a removal, 1 on an
	 * error or when no command was given. Help is checked before the jar path is resolved, and
	 * list before removal.
	 */
	public static void main(String[] args) {
		printLogo();

		RemoveWeavingArgs sh = new RemoveWeavingArgs(args);

		cmdHelp = sh.getHelp("help");
		cmdList = sh.getList("list");
		cmdRemove = sh.getRemove("remove");
		isDebugMode = sh.getDebug("debug");
		removeShell = sh.getRemoveSet("remove");

		// 명령이 없을 경우 help
		boolean forceHelp = (!cmdHelp && !cmdList && !cmdRemove);
		if (forceHelp) {
			cmdHelp = true;
		}

		// A help forced by a missing command exits with 1, an explicit -h or -help with 0;
		// endProcess calls System.exit, so nothing below it runs.
		if (cmdHelp) {
			printHelp();
			endProcess(forceHelp ? 1 : 0);
		}

		// Must run before listing or removal, which read the path fields it sets.
		getJarFilePath();
		if (isDebugMode) {
			System.out.println("jar path full name: " + jarFilePathFullName);
			System.out.println("jar path: " + jarFilePath);
			System.out.println("jar filename: " + jarFileName);
			System.out.println();
		}

		// printWeavingList exits the process itself, both after printing and on an IOException.
		if (cmdList) {
			printWeavingList();
			endProcess(0);
		}

		if (isDebugMode) {
			System.out.println();
			if (args == null) {
				System.out.println("Java args: " + args);
				System.out.println();
			} else {
				int s = args.length - 1;

				System.out.print("Java args: [");

				for (int i = 0; i < args.length; i++) {
					System.out.print(args[i]);
					if (i < s) {
						System.out.print(",");
					}
				}
				System.out.println("]");

				System.out.println("Remove set: " + removeShell);
				System.out.println();
			}
		}

		// removeShell is null when no -r or -remove switch was given, because RemoveWeavingArgs
		// creates the set only on that switch.
		if (removeShell == null) {
			System.out.println("Insert weaving jar filename");
			printOfferSwitchList();
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess(1);
		}

		File fromFile = new File(jarFilePathFullName);

		// The new jar goes into an out subdirectory next to the source jar, e.g.
		// /opt/agent/agent.jar is written as /opt/agent/out/agent.jar.
		String newFileDirectory = jarFilePath + "/out";

		File toFile = new File(newFileDirectory);

		// mkdir returns false both when the directory already exists and when it could not be
		// made; the branches only tell these apart in the message, and the run goes on in both
		// cases.
		boolean directoryCreated = toFile.mkdir();
		if (directoryCreated) {
			System.out.println();
			System.out.println("Successfully created directory: " + newFileDirectory);
			System.out.println();
		} else {
			if (toFile != null) {
				if (toFile.exists()) {
					System.out.println("Directory exists: " + newFileDirectory);
				} else {
					System.out.println("Failed to created directory: " + newFileDirectory);
				}
			}
			System.out.println();
		}

		String newJarFileFullPath = newFileDirectory + "/" + jarFileName;
		toFile = new File(newJarFileFullPath);

		// An existing output jar is never overwritten; the run stops with status 1 and the earlier
		// file is kept.
		if (toFile.exists()) {
			System.out.println("Agent file " + toFile.getName() + " already exits in " + toFile.getPath());
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess(1);
		}
		// The name is taken from the source jar, so this stops a run from a file whose name does
		// not end in .jar.
		if (!toFile.getName().endsWith(".jar")) {
			System.out.println("Failed to create file " + toFile.getName());
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}
			endProcess(1);
		}

		// removeSet receives exact entry names, removeAst prefixes, both under the weaving/
		// folder: spring* becomes the prefix weaving/spring, spring-boot-2.5 becomes
		// weaving/spring-boot-2.5.jar, and spring-boot-2.5.jar only gains the folder.
		HashSet<String> removeSet = new HashSet<String>();
		HashSet<String> removeAst = new HashSet<String>();

		Iterator<String> it = removeShell.iterator();
		for (int i = 0; i < removeShell.size(); i++) {
			String next = it.next();
			if (next != null) {
				// *(asterisk) 포함된 경우, starts with
				if (next.endsWith("*")) {
					// A lone * gives the prefix weaving/, which matches every entry in that
					// folder, including the folder entry itself.
					removeAst.add("weaving/" + next.substring(0, next.length() - 1));
				} else {
					if (!next.endsWith(".jar")) {
						next = next + ".jar";
					}
					removeSet.add("weaving/" + next);
				}
			}
		}

		// Both sets end up empty only when the remove switch had no values after it, e.g. -remove
		// alone or -remove -d.
		if (removeSet.size() == 0 && removeAst.size() == 0) {
			System.out.println();
			System.out.println("No remove set");
			System.out.println();
			if (!isDebugMode) {
				printOfferSwitchDebug();
			}

			endProcess(1);
		}

		// Prefixes are printed before exact names, each group in HashSet iteration order.
		if (isDebugMode) {
			LinkedList<String> list = new LinkedList<String>();

			if (removeAst != null && removeAst.size() > 0) {
				Iterator<String> itr = removeAst.iterator();
				while (itr.hasNext()) {
					list.add(itr.next());
				}
			}

			if (removeSet != null && removeSet.size() > 0) {
				Iterator<String> itr = removeSet.iterator();
				while (itr.hasNext()) {
					list.add(itr.next());
				}
			}

			System.out.print("Remove set: ");
			int s = list.size();
			for (int i = 0; i < list.size(); i++) {
				System.out.print(list.get(i));
				if (i < s - 1) {
					System.out.print(",");
				}
			}
			System.out.println();
			System.out.println();
		}

		process(fromFile, toFile, removeSet, removeAst);

		System.out.println(
				"  Org Agent: " + fromFile.getName() + " " + FormatUtil.print(fromFile.length(), "#,##0") + " bytes");
		System.out
				.println("  New Agent: " + toFile.getName() + " " + FormatUtil.print(toFile.length(), "#,##0") + " bytes");
		System.out.println("             created successfully in " + newFileDirectory);

		if (isDebugMode) {
			System.out.println();
			System.out.println("Removed: " + removed);
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			printError(e);
		}

		System.out.println();
		endProcess(0);

	}

	/**
	 * Does not exit, so a caller that has to stop calls endProcess itself; getURL and
	 * getFilePathFromURL carry on after it.
	 */
	private static void printError(Exception e) {
		System.out.println(e.getMessage());
		if (!isDebugMode) {
			printOfferSwitchDebug();
		}
		if (!isErrorMode) {
			printOfferSwitchError();
		}
		if (isErrorMode) {
			e.printStackTrace();
		}
	}

	private static void printOfferSwitchError() {
		System.out.println("\nTo see full stack trace of the error, re-run with the -e or -error switch\n");
	}

	private static void printOfferSwitchDebug() {
		System.out.println("\nTo see debug logging, re-run with the -d or -debug switch\n");
	}

	private static void printOfferSwitchList() {
		System.out.println("\nTo see weaving list, re-run with the -l or -list switch\n");
	}

	private static void printHelp() {
		System.out.printf("%n");
		System.out.printf("%6s java -cp %s %s %s %s%n%n", "Usage:", "[valvadex java agent]",
				"valvadex.agent.setup.RemoveWeaving", "[arguments]", "[weaving jar filename]");
		System.out.printf("%6s java -cp %s %s %s %s%n%n", "", "valvadex.agent-2.2.37.jar",
				"valvadex.agent.setup.RemoveWeaving", "-remove", "spring-boot-2.5.jar spring-boot-2.7.jar");
		System.out.printf("%s%n", "Arguments:");
		System.out.printf("%-1s %-23s %7s%n", "", "-r  or  -remove",
				"Remove weaving jar file from java agent and create a new java agent");
		System.out.printf("%-1s %-23s %7s%n", "", "-l  or  -list", "Print list of weaving jar files");
		System.out.printf("%-1s %-23s %7s%n", "", "-d  or  -debug", "Enable debug logging");
		System.out.printf("%-1s %-23s %7s%n", "", "-e  or  -error", "Show full stack trace of the error");
		System.out.printf("%-1s %-23s %7s%n", "", "-h  or  -help", "Print Help (this message) and exit");
		System.out.printf("%n");
	}

	private static void endProcess(int status) {
		System.exit(status);
	}

	/**
	 * Prints entry names under weaving/ with that folder cut off, sorted and with duplicates
	 * merged by the TreeSet; the folder entry itself yields an empty line. Entries whose names
	 * contain any of the listed substrings are left out. None of those substrings starts with w,
	 * so in a name starting with weaving/ none can sit at index 0, and <= 0 amounts to absent.
	 */
	private static void printWeavingList() {
		try {
			JarFile jf = new JarFile(jarFilePathFullName);
			Enumeration<JarEntry> en = jf.entries();
			SortedSet<String> displayName = new TreeSet<String>();
			int cutIndex = "weaving/".length();
			while (en.hasMoreElements()) {
				JarEntry e = en.nextElement();
				String name = e.getName();
				if (name.startsWith("weaving/") && (name.indexOf("ebs") <= 0 && name.indexOf("hana") <= 0
						&& name.indexOf("hmns") <= 0 && name.indexOf("kst") <= 0 && name.indexOf("lotte") <= 0
						&& name.indexOf("sk.dcb") <= 0 && name.indexOf("uclik") <= 0 && name.indexOf("uplus") <= 0)) {
					displayName.add(e.getName().substring(cutIndex));
				}
			}
			if (displayName.size() > 0) {
				String[] displayArr = displayName.toArray(new String[displayName.size()]);
				for (int i = 0; i < displayArr.length; i++) {
					System.out.println(displayArr[i]);
				}
			}
		} catch (IOException e) {
			printError(e);
			endProcess(1);
		}
		System.out.println();

		endProcess(0);
	}

	/**
	 * The logo is printed in yellow and the version lines in green through ANSI escapes, each
	 * reset afterwards; any exception goes to printError and skips the rest, and the stream is
	 * closed in finally.
	 */
	private static void printLogo() {
		InputStream in = null;
		try {
			// The system property "valvadex.logo" can point to a different logo resource. If the
			// resource is missing, nothing is printed.
			String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
			in = Logo.class.getResourceAsStream(valvadex_logo);
			if (in == null)
				return;
			System.out.print("\u001b[33m");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				System.out.println(line);
			}
			System.out.print("\u001b[0m");

			// version
			System.out.print("\u001b[32m");
			System.out.println("ValvaDex v" + Version.getFullVersion());
			System.out.println("Java " + SystemUtil.JAVA_VERSION + " asmlib" + ASMVersion.version + " " + IASM.getAsm());
			System.out.print("\u001b[0m");

			System.out.println(JarUtil.getJarFileName(AgentBoot.class));

		} catch (Exception e) {
			printError(e);
		} finally {
			FileUtil.close(in);
		}
		System.out.println();
	}

	/**
	 * Example: the URL
	 * jar:file:/opt/my%20agent/agent.jar!/valvadex/agent/setup/RemoveWeaving.class loses
	 * jar:file:, is cut at the first ! and decodes to /opt/my agent/agent.jar, giving jarFileName
	 * agent.jar and jarFilePath /opt/my agent. A class loaded from a directory yields no !, and
	 * all three fields stay null.
	 */
	private static void getJarFilePath() {
		// agent jar external path 에서 jar file path 를 받아온다.
		// getURL: 현재 클래스 및 클래스파일 정보를 받아옴
		URL url = getURL(RemoveWeaving.class.getName(), "valvadex/agent/setup/RemoveWeaving.class");

		// getFilePathFromURL: url에서 jar file path를 받아오는 메소드
		String jarFilePathFullNameTmp = getFilePathFromURL(url);
		if (jarFilePathFullNameTmp == null) {
			return;
		}

		// 첫 번째 ! 의 index 를 받아온다
		int sub = jarFilePathFullNameTmp.indexOf("!");

		// 음수 받기 방어코드
		if (sub < 0) {
			return;
		}

		// index 를 이용해서 jarPath 가져옴
		jarFilePathFullNameTmp = jarFilePathFullNameTmp.substring(0, sub);

		// windows 에서 file path에 %20 등 한글과 특수문자 사용 시,
		// 해당 메소드의 디코드 매개변수 utf-8로 변경하여 jarPath를 디코드함.
		try {
			// "+" is kept: in a URI path it is a plus sign, not an encoded space.
			jarFilePathFullNameTmp = URLDecoder.decode(jarFilePathFullNameTmp.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			printError(e);
		}

		jarFilePathFullName = jarFilePathFullNameTmp.replace('\\', '/');

		// jarFilePathFullNameTmp 를 마지막 "/" 기준으로 파일명과 경로로 나눈다.
		int cut = jarFilePathFullNameTmp.lastIndexOf("/");

		if (cut < 0) {
			return;
		}

		jarFileName = jarFilePathFullNameTmp.substring(cut + 1);

		jarFilePath = jarFilePathFullNameTmp.substring(0, cut);
	}

	/**
	 * Strips jar:file: from a URL into a jar and file: from a plain file URL; any other scheme is
	 * returned whole.
	 */
	private static String getFilePathFromURL(URL url) {
		String uriStr = null;
		try {
			uriStr = url.toURI().toString();
		} catch (URISyntaxException e) {
			printError(e);
		}

		assert (uriStr != null);

		return uriStr.startsWith("jar:") ? uriStr.substring("jar:file:".length())
				: uriStr.startsWith("file:") ? uriStr.substring("file:".length()) : uriStr;
	}

	/**
	 * Asks the class loader of the named class for the .class resource, so the URL points to
	 * wherever that loader found it; the result is also stored in classUrlPath.
	 */
	private static URL getURL(String className, String fileName) {
		try {
			Class<?> clazz = Class.forName(className);
			ClassLoader classLoader = clazz.getClassLoader();
			classUrlPath = classLoader.getResource(fileName);
		} catch (ClassNotFoundException e) {
			printError(e);
		}

		if (isDebugMode) {
			System.out.println("class name: " + className);
			System.out.println("class url: " + classUrlPath);
			System.out.println();
		}

		assert (classUrlPath != null);
		return classUrlPath;
	}

	/**
	 * Copies each entry unless it matches a prefix in removeAst or an exact name in removeSet.
	 * Matched names are collected in removed for the debug report. The input JarFile is never
	 * closed, and when an IOException occurs the output stream is left open and the run ends with
	 * status 1.
	 */
	private static void process(File fromFile, File toFile, HashSet<String> removeSet, HashSet<String> removeAst) {
		try {
			JarFile jf = new JarFile(fromFile);
			JarOutputStream os = new JarOutputStream(new FileOutputStream(toFile));
			Enumeration<JarEntry> en = jf.entries();
			boolean hasAst = false;

			if (removeAst != null && removeAst.size() > 0) {
				hasAst = true;
			}

			while (en.hasMoreElements()) {
				JarEntry e = en.nextElement();
				boolean skip = false;

				// Every prefix is tested even after a match; removed is a set, so a name matched
				// twice is kept once.
				if (hasAst) {
					Iterator<String> removeStart = removeAst.iterator();
					while (removeStart.hasNext()) {
						String prefix = removeStart.next();
						if (e.getName().startsWith(prefix)) {
							skip = true;
							removed.add(e.getName());
						}
					}
					if (skip) {
						continue;
					}
				}

				// Exact names are only checked for entries that no prefix removed.
				if (removeSet.contains(e.getName())) {
					removed.add(e.getName());
					continue;
				}
				// Passing the original JarEntry reuses its metadata, while the content is read in
				// full and written again. The compressed size is dropped, as the new deflater's
				// output can differ in size from the source's.
				e.setCompressedSize(-1);
				os.putNextEntry(e);
				InputStream is = jf.getInputStream(e);
				// Each entry is read whole into memory before it is written, so the largest entry
				// bounds the memory needed.
				byte[] b = FileUtil.readAll(is);
				os.write(b);
				is.close();
				os.closeEntry();
			}
			os.close();
		} catch (IOException e) {
			printError(e);
			endProcess(1);
		}
	}

}
