/*
 * Picks the ASM API level once, when the class initializes, and declares the contract that
 * class-rewriting plug-ins implement. API comes from the asm system property when it names 4
 * through 9. Otherwise the asm4 flag forces ASM4, and failing that the running JVM's class file
 * major version decides. getAsm maps the chosen level back to a text label.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.SystemUtil;

public abstract class IASM {
	public static boolean isASM4 = "true".equalsIgnoreCase(System.getProperty("asm4"));
	public static String asmVer = System.getProperty("asm", "0");
	/**
	 * Declared after isASM4 and asmVer because static fields initialize in text order; placed
	 * above them, getApi would see asmVer as null and isASM4 as false.
	 */
	public static int API = getApi();

	private static int getApi() {
		try {
			// A non-numeric value throws and is swallowed below, and numbers outside 4..9 break
			// out of the switch, so both fall through to the flag and version checks; the default
			// "0" takes this path.
			int n = Integer.parseInt(asmVer);
			switch (n) {
			case 4:
				return Opcodes.ASM4;
			case 5:
				return Opcodes.ASM5;
			case 6:
				return Opcodes.ASM6;
			case 7:
				return Opcodes.ASM7;
			case 8:
				return Opcodes.ASM8;
			case 9:
				return Opcodes.ASM9;
			default:
				break;
			}
		} catch (Exception e) {
		}
		if (isASM4)
			return Opcodes.ASM4;
		// choose the ASM api by the class file major version of the running JVM
		switch (SystemUtil.getMajorVersion()) {
		case Opcodes.V1_5:
			return Opcodes.ASM4;
		case Opcodes.V1_6:
		case Opcodes.V1_7:
		case Opcodes.V1_8:
			return Opcodes.ASM6;
		case Opcodes.V9:
		case Opcodes.V10:
		case Opcodes.V11:
		case Opcodes.V12:
		case Opcodes.V13:
		case Opcodes.V14:
			return Opcodes.ASM7;
		case Opcodes.V15:
		case Opcodes.V16:
			return Opcodes.ASM8;
		case Opcodes.V17:
		case Opcodes.V18:
		case Opcodes.V19:
		case Opcodes.V20:
		case Opcodes.V21:
		case Opcodes.V22:
		case Opcodes.V23:
		case Opcodes.V24:
		case Opcodes.V25:
			return Opcodes.ASM9;
		default:
			// Versions not listed, whether older than V1_5 or newer than V25, also get ASM9.
			return Opcodes.ASM9;
		}

	}

	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc);

	public abstract void reserved(ReservedSet reserved);

	public static String getAsm() {
		switch (API) {
		case Opcodes.ASM4:
			return "asm4";
		case Opcodes.ASM5:
			return "asm5";
		case Opcodes.ASM6:
			return "asm6";
		case Opcodes.ASM7:
			return "asm7";
		case Opcodes.ASM8:
			return "asm8";
		case Opcodes.ASM9:
			return "asm9";
		// Reached only if API holds a value other than the six constants above, since getApi
		// returns one of them.
		default:
			return "asm0";
		}
	}

}
