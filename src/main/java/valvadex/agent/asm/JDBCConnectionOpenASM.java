package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Opening a connection, Driver.connect(url, info) or DataSource.getConnection(...), becomes a step
 * of the transaction (TraceSQL.startConnection, endConnection).
 */
public class JDBCConnectionOpenASM extends IASM {
	static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE,
			"startConnection", "(Ljava/lang/String;)Ljava/lang/Object;");
	static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE, "endConnection",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/Driver"))
			return new OpenCV(cv, className, "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;");
		if (AsmUtil.isA(desc, "javax/sql/DataSource"))
			return new OpenCV(cv, className, "getConnection", null);
		return cv;
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}

	/**
	 * Wraps the named method (with the given descriptor, or any that returns a Connection when
	 * null); the url is the first argument when that is a String, except for a DataSource, whose
	 * String arguments are user and password.
	 */
	static class OpenCV extends ClassVisitor {
		private final String className;
		private final String method;
		private final String methodDesc;

		OpenCV(ClassVisitor cv, String className, String method, String methodDesc) {
			super(API, cv);
			this.className = className;
			this.method = method;
			this.methodDesc = methodDesc;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || AsmUtil.hasCode(access) == false || method.equals(name) == false)
				return mv;
			if (methodDesc == null ? desc.endsWith(")Ljava/sql/Connection;") == false : methodDesc.equals(desc) == false)
				return mv;
			final boolean withUrl = methodDesc != null;
			return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
				@Override
				protected void pushEnterArgs() {
					if (withUrl)
						loadArg(0);
					else
						visitInsn(ACONST_NULL);
				}

				@Override
				protected void pushExitArgs() {
					loadStat();
					loadReturn();
					loadThrown();
				}
			};
		}
	}
}
