package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Connection.prepareStatement hands the sql of each PreparedStatement to TraceSQL.prepare; the
 * statement's setXxx(index, value) calls go to TraceSQL.set and its execute*() calls become SQL
 * steps. CallableStatements are left to JDBCCallableStatementASM.
 */
public class JDBCPreparedStatementASM extends IASM implements Opcodes {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/Connection"))
			return new PrepareCV(cv, className, "prepareStatement");
		if (AsmUtil.isA(desc, "java/sql/PreparedStatement") && AsmUtil.isA(desc, "java/sql/CallableStatement") == false)
			return new PreparedCV(cv, className);
		return cv;
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}

	/** Connection.<prepare>(String sql, ...) returning a statement: TraceSQL.prepare(stmt, sql). */
	static class PrepareCV extends ClassVisitor {
		private static final HookAdviceAdapter.Call PREPARE = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE,
				"prepare", "(Ljava/lang/Object;Ljava/lang/String;)V");
		private final String className;
		private final String prepare;

		PrepareCV(ClassVisitor cv, String className, String prepare) {
			super(API, cv);
			this.className = className;
			this.prepare = prepare;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || AsmUtil.hasCode(access) == false || (access & ACC_STATIC) != 0
					|| prepare.equals(name) == false || desc.startsWith("(Ljava/lang/String;") == false
					|| Type.getReturnType(desc).getSort() != Type.OBJECT)
				return mv;
			return new HookAdviceAdapter(mv, access, className, name, desc, null, PREPARE) {
				{
					exitOnThrow = false;
				}

				@Override
				protected void pushExitArgs() {
					loadReturn();
					loadArg(0);
				}
			};
		}
	}

	/** PreparedStatement or CallableStatement: setXxx(int, value, ...) and execute*(). */
	static class PreparedCV extends ClassVisitor {
		private static final HookAdviceAdapter.Call SET = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE, "set",
				"(Ljava/lang/Object;ILjava/lang/Object;)V");
		private final String className;

		PreparedCV(ClassVisitor cv, String className) {
			super(API, cv);
			this.className = className;
		}

		@Override
		public MethodVisitor visitMethod(int access, final String name, String desc, String signature,
				String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || AsmUtil.hasCode(access) == false || (access & ACC_STATIC) != 0)
				return mv;
			if (name.startsWith("execute") && desc.startsWith("()"))
				return new JDBCStatementASM.ExecuteMV(mv, access, className, name, desc, false);
			if (name.startsWith("set") && desc.startsWith("(I") && Type.getArgumentTypes(desc).length >= 2
					&& desc.endsWith(")V")) {
				return new HookAdviceAdapter(mv, access, className, name, desc, SET, null) {
					@Override
					protected void pushEnterArgs() {
						loadThis();
						loadArg(0);
						if ("setNull".equals(name)) {
							visitInsn(ACONST_NULL);
						} else {
							loadArg(1);
							box(Type.getArgumentTypes(methodDesc)[1]);
						}
					}
				};
			}
			return mv;
		}
	}
}
