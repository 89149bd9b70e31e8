package valvadex;

/**
 * Version of the relocated ASM library; keep it equal to asm.version in pom.xml.
 */
public class ASMVersion {
	/**
	 * A compile-time constant, so classes that read it inline the value and must be recompiled
	 * when it changes.
	 */
	public static final String version = "9.8";
}
