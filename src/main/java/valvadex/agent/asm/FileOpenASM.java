/*
 * Rewrites only FileInputStream and FileOutputStream. In each of them, the one constructor whose
 * descriptor matches gets a call after it returns normally, which passes its File argument to
 * TraceHttpc: openReadFile for input, openWriteFile for output.
 */
package valvadex.agent.asm;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The File constructors of FileInputStream and FileOutputStream, which the String ones delegate
 * to, report the file once it is open (TraceHttpc.openReadFile, openWriteFile).
 */
public class FileOpenASM extends IASM {
	private static final String TRACE = "valvadex/agent/trace/TraceHttpc";

	/**
	 * The class name must match exactly, so sub-classes of the two streams are not rewritten here.
	 * Every other class passes through unchanged.
	 */
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if ("java/io/FileInputStream".equals(className))
			return new FileOpenCV(cv, className, "(Ljava/io/File;)V", "openReadFile");
		if ("java/io/FileOutputStream".equals(className))
			return new FileOpenCV(cv, className, "(Ljava/io/File;Z)V", "openWriteFile");
		return cv;
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList("java/io/FileInputStream", "java/io/FileOutputStream"));
	}

	static class FileOpenCV extends ClassVisitor {
		private final String className;
		private final String ctorDesc;
		private final HookAdviceAdapter.Call call;

		FileOpenCV(ClassVisitor cv, String className, String ctorDesc, String method) {
			super(API, cv);
			this.className = className;
			this.ctorDesc = ctorDesc;
			// Both target methods take one Object, so only the method name differs between the two
			// streams.
			this.call = new HookAdviceAdapter.Call(TRACE, method, "(Ljava/lang/Object;)V");
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// A null visitor and every other method pass through. For FileOutputStream only the
			// (File, boolean) constructor matches, not (File) or (FileDescriptor).
			if (mv == null || "<init>".equals(name) == false || ctorDesc.equals(desc) == false)
				return mv;
			return new HookAdviceAdapter(mv, access, className, name, desc, null, call) {
				{
					// When the constructor throws, for example on a missing file, nothing is
					// reported, so only opened files reach TraceHttpc.
					exitOnThrow = false;
				}

				@Override
				protected void pushExitArgs() {
					// Argument 0 is the File, since loadArg counts from after this.
					loadArg(0);
				}
			};
		}
	}
}
