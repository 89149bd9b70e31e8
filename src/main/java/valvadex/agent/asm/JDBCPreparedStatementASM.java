/*
 * Splits connection classes and statement classes between two class visitors. PrepareCV, given the
 * Connection method name to watch, calls TraceSQL.prepare with the returned statement and its sql
 * after a normal return. PreparedCV reports indexed setter calls to TraceSQL.set on entry and
 * wraps no-argument execute methods in ExecuteMV without sql. JDBCCallableStatementASM reuses both
 * visitors, with prepareCall.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Connection.prepareStatement hands the sql of each PreparedStatement to TraceSQL.prepare; the
 * statement's setXxx(index, value) calls go to TraceSQL.set and its execute*() calls become SQL
 * steps. CallableStatements are left to JDBCCallableStatementASM.
 */
public class JDBCPreparedStatementASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// A class that is both a Connection and a statement type gets only the Connection visitor,
		// because the first match returns.
		if (AsmUtil.isA(desc, "java/sql/Connection"))
			return new PrepareCV(cv, className, "prepareStatement");
		// CallableStatement extends PreparedStatement, so callable classes are excluded here and
		// left to JDBCCallableStatementASM.
		if (AsmUtil.isA(desc, "java/sql/PreparedStatement") && AsmUtil.isA(desc, "java/sql/CallableStatement") == false)
			return new PreparedCV(cv, className);
		return cv;
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}

	/** Connection.<prepare>(String sql, ...) returning a statement: TraceSQL.prepare(stmt, sql). */
	static class PrepareCV extends JDBCStatementASM.InstanceCV {
		private static final HookAdviceAdapter.Call PREPARE = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE,
				"prepare", "(Ljava/lang/Object;Ljava/lang/String;)V");
		private final String prepare;

		PrepareCV(ClassVisitor cv, String className, String prepare) {
			super(cv, className);
			this.prepare = prepare;
		}

		@Override
		MethodVisitor weave(MethodVisitor mv, int access, String name, String desc) {
			// The method needs a String first argument and an object return type. For example,
			// prepareStatement(String, int) matches, while any overload with a primitive or void
			// return does not.
			if (prepare.equals(name) == false || desc.startsWith("(Ljava/lang/String;") == false
					|| Type.getReturnType(desc).getSort() != Type.OBJECT)
				return mv;
			return new HookAdviceAdapter(mv, access, className, name, desc, null, PREPARE) {
				{
					// A prepare that throws records nothing.
					exitOnThrow = false;
				}

				@Override
				protected void pushExitArgs() {
					// The values are pushed in prepare's order: the returned statement, then the
					// sql.
					loadReturn();
					loadArg(0);
				}
			};
		}
	}

	/** PreparedStatement or CallableStatement: setXxx(int, value, ...) and execute*(). */
	static class PreparedCV extends JDBCStatementASM.InstanceCV {
		private static final HookAdviceAdapter.Call SET = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE, "set",
				"(Ljava/lang/Object;ILjava/lang/Object;)V");

		PreparedCV(ClassVisitor cv, String className) {
			super(cv, className);
		}

		@Override
		MethodVisitor weave(MethodVisitor mv, int access, final String name, String desc) {
			// Only no-argument execute methods are wrapped here, so execute(String) on a prepared
			// statement is not wrapped by this visitor.
			if (name.startsWith("execute") && desc.startsWith("()"))
				return new JDBCStatementASM.ExecuteMV(mv, access, className, name, desc, false);
			if (name.startsWith("set") && desc.startsWith("(I") && Type.getArgumentTypes(desc).length >= 2
					&& desc.endsWith(")V")) {
				return new HookAdviceAdapter(mv, access, className, name, desc, SET, null) {
					@Override
					protected void pushEnterArgs() {
						loadThis();
						loadArg(0);
						// setNull's second argument is a SQL type code, not a value, so null is
						// reported instead.
						if ("setNull".equals(name)) {
							visitInsn(ACONST_NULL);
						} else {
							loadArg(1);
							// Primitives are boxed, so setInt(1, 5) passes Integer 5; box leaves
							// reference values as they are.
							box(Type.getArgumentTypes(methodDesc)[1]);
						}
					}
				};
			}
			return mv;
		}
	}
}
