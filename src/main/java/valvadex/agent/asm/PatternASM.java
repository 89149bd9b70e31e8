package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookPatterns;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A visitor whose targets are the methods its hook patterns name; sub-classes give the code woven
 * into each.
 */
public abstract class PatternASM extends IASM {
	final HookPatterns patterns;
	/** Constructors and static initializers may be targets too. */
	boolean initToo;

	protected PatternASM(String[] setting) {
		this.patterns = new HookPatterns(setting);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		// Classes the patterns don't name are returned unwrapped, so none of their methods are
		// visited by this code.
		if (patterns.isClass(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				// The next visitor is asked first; a null from it drops the method, and nothing is
				// woven.
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				// Skipped: methods without code, constructors and static initializers unless
				// initToo, and anything the patterns don't name.
				if (mv == null || AsmUtil.hasCode(access) == false || (initToo == false && name.startsWith("<"))
						|| patterns.isMethod(className, name, mdesc) == false)
					return mv;
				return weave(mv, access, className, name, mdesc);
			}
		};
	}

	public void reserved(ReservedSet reserved) {
	}

	protected abstract MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc);

	protected static String methodName(String className, String name) {
		// Example: java/net/Socket and connect give java.net.Socket.connect.
		return className.replace('/', '.') + "." + name;
	}
}
