package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Finds common super classes from class-file resources of the loader being transformed, so that
 * computing frames never loads (and so never initialises) an application class.
 */
public class ValvaDexClassWriter extends ClassWriter {

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		HashSet<String> supers1 = new HashSet<String>();
		String t = type1;
		while (t != null) {
			ClassReader cr = AsmUtil.readClass(t);
			// An unreadable type or an interface gives java/lang/Object, which is valid for both
			// in a frame.
			if (cr == null || (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0)
				return "java/lang/Object";
			// This collects type1 and all its super classes, e.g. ArrayList, AbstractList,
			// AbstractCollection, Object.
			supers1.add(t);
			t = cr.getSuperName();
		}
		t = type2;
		while (t != null) {
			// The first super of type2 found in that set is the nearest common one.
			if (supers1.contains(t))
				return t;
			ClassReader cr = AsmUtil.readClass(t);
			if (cr == null || (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0)
				return "java/lang/Object";
			t = cr.getSuperName();
		}
		return "java/lang/Object";
	}
}
