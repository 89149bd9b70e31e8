/*
 * Reads a banner text resource and writes it line by line, choosing the resource from the
 * valvadex.logo system property. There are three entry points. print() colours the raw banner
 * yellow, then adds green version, project code and Java/ASM lines, followed by the agent jar and
 * property file. printForUtil() and print(PrintWriter) instead pass every banner line through
 * ParamText with the full version string. Each path closes the resource stream in its finally
 * block.
 */
package valvadex.agent.logo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import valvadex.ASMVersion;
import valvadex.Version;
import valvadex.agent.Configure;
import valvadex.agent.asm.IASM;
import valvadex.agent.boot.AgentBoot;
import valvadex.lang.WsKey;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ParamText;
import valvadex.util.SystemUtil;

/**
 * Prints the banner from a classpath resource named by the valvadex.logo system property,
 * "valvadex.logo" by default, looked up relative to this class's package. If the resource is
 * missing, nothing is printed, not even the version lines. Any error is silently ignored.
 */
public class Logo {
	public static void print() {
		InputStream in = null;
		try {
			String valvadex_logo = System.getProperty("valvadex.logo",
					"valvadex.logo");
			in = Logo.class.getResourceAsStream(valvadex_logo);
			if (in == null)
				return;
			// ANSI escape that turns the banner text yellow until the reset is printed.
			System.out.print("\033[33m");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in));
			String line = reader.readLine();
			while (line != null) {
				System.out.println(line);
				line = reader.readLine();
			}
			// Resets the colour after the banner, then switches to green for the version lines.
			System.out.print("\033[0m");
			System.out.print("\033[32m");
			// A workspace project code is shown through its WsKey description; any other code is
			// printed as the raw PCODE.
			if(WsKey.isWorkspace(Configure.PCODE)){
				System.out.println("ValvaDex v" + Version.getFullVersion() + " WORKSPACE("+WsKey.createFromPcode(Configure.PCODE).desc()+")");
			}else{
				System.out.println("ValvaDex v" + Version.getFullVersion() + " PCODE(" + Configure.PCODE  + ")");
			}
			System.out.println("Java "+SystemUtil.JAVA_VERSION+" asmlib"+ASMVersion.version+" "+IASM.getAsm());
			// Colour is reset before the jar name and property file so those two lines print in
			// the default colour.
			System.out.print("\033[0m");
			System.out.println(JarUtil.getJarFileName(AgentBoot.class));
			System.out.println(Configure.getInstance().getPropertyFile());
			System.out.println();
		} catch (Throwable e) {
		} finally {
			FileUtil.close(in);
		}
	}

	public static void printForUtil(){
		InputStream in = null;
		try {
			String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
			in = Logo.class.getResourceAsStream(valvadex_logo);
			if (in == null)
				return;
			// println rather than print, so each colour code appears on its own empty line around
			// the banner.
			System.out.println("\033[32m");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			while (line != null) {
				// Each banner line is rewritten by ParamText with the full version as its argument
				// before printing.
				ParamText pt = new ParamText(line);
				line = pt.getText(Version.getFullVersion());
				System.out.println(line);
				line = reader.readLine();
			}
			System.out.println("\033[0m");
		} catch (Exception e) {
			// Unlike print(), failures here are reported with a stack trace instead of being
			// swallowed.
			e.printStackTrace();
		} finally {
			FileUtil.close(in);
		}
	}

	public static void print(PrintWriter w){
		InputStream in = null;
		try {
			String valvadex_logo = System.getProperty("valvadex.logo", "valvadex.logo");
			in = Logo.class.getResourceAsStream(valvadex_logo);
			if (in == null)
				return;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			while (line != null) {
				// Each line gets the same ParamText rewrite with the version as in printForUtil().
				w.println(new ParamText(line).getText(Version.getFullVersion()));
				line = reader.readLine();
			}
			w.println(Configure.getInstance().getPropertyFile());
			// The writer is flushed but not closed, because it belongs to the caller.
			w.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(in);
		}
	}

}
