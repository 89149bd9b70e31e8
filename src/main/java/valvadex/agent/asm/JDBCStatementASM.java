/*
 * Holds the TraceSQL calls and visitors that the JDBC hooks share. InstanceCV filters to instance
 * methods with code and hands each one to a subclass's weave. ExecuteMV brackets an execute call
 * with TraceSQL.start and end, passing an update count when an int or long result is returned.
 * CloseMV calls a named TraceSQL method with this on entry. The Statement hook itself wraps
 * close() and the execute methods whose first argument is the sql.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Statement implementations: execute*(String sql, ...) becomes an SQL step (TraceSQL.start with
 * the sql, TraceSQL.end), and close() is reported to TraceSQL.closeStatement.
 */
public class JDBCStatementASM extends IASM implements Opcodes {
	static final String TRACE = "valvadex/agent/trace/sql/TraceSQL";
	static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "start",
			"(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;");
	static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "end",
			"(Ljava/lang/Object;Ljava/lang/Throwable;I)V");

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/Statement") == false)
			return cv;
		return new InstanceCV(cv, className) {
			@Override
			MethodVisitor weave(MethodVisitor mv, int access, String name, String mdesc) {
				// Any name starting with execute matches, e.g. executeQuery(String) or
				// executeUpdate(String, int); execute methods without a String first argument are
				// skipped here.
				if (name.startsWith("execute") && mdesc.startsWith("(Ljava/lang/String;"))
					return new ExecuteMV(mv, access, className, name, mdesc, true);
				if ("close".equals(name) && "()V".equals(mdesc))
					return new CloseMV(mv, access, className, name, mdesc, "closeStatement");
				return mv;
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}

	/** Hands each instance method with code of className to weave. */
	abstract static class InstanceCV extends ClassVisitor {
		final String className;

		InstanceCV(ClassVisitor cv, String className) {
			super(API, cv);
			this.className = className;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// Skips methods without code and static methods, since every hook pushes this.
			if (mv == null || AsmUtil.hasCode(access) == false || (access & ACC_STATIC) != 0)
				return mv;
			return weave(mv, access, name, desc);
		}

		abstract MethodVisitor weave(MethodVisitor mv, int access, String name, String desc);
	}

	/**
	 * TraceSQL.start(this, sql or null) and TraceSQL.end(handle, throwable, update count or -1).
	 */
	static class ExecuteMV extends HookAdviceAdapter {
		private final boolean withSql;

		ExecuteMV(MethodVisitor mv, int access, String className, String name, String desc, boolean withSql) {
			super(mv, access, className, name, desc, START, END);
			this.withSql = withSql;
		}

		@Override
		protected void pushEnterArgs() {
			// Pushes this as the statement, then the sql from argument 0, or null for the prepared
			// form, which has no sql argument.
			loadThis();
			if (withSql)
				loadArg(0);
			else
				visitInsn(ACONST_NULL);
		}

		@Override
		protected void pushExitArgs() {
			loadStat();
			loadThrown();
			int sort = Type.getReturnType(methodDesc).getSort();
			// A count is read only when atReturn holds. executeUpdate's int passes through, and
			// executeLargeUpdate's long is narrowed. Boolean or ResultSet results, and every case
			// where atReturn is false, report -1.
			if (atReturn && sort == Type.INT) {
				loadReturnValue();
			} else if (atReturn && sort == Type.LONG) {
				loadReturnValue();
				// L2I keeps the low 32 bits, so a long count of 2^32 + 5 reports 5.
				visitInsn(L2I);
			} else {
				push(-1);
			}
		}
	}

	/** TraceSQL.method(this) on entry. */
	static class CloseMV extends HookAdviceAdapter {
		CloseMV(MethodVisitor mv, int access, String className, String name, String desc, String method) {
			// The Call is built from the method name, so one class serves both closeStatement and
			// closeConnection; the exit call is null.
			super(mv, access, className, name, desc, new Call(TRACE, method, "(Ljava/lang/Object;)V"), null);
		}

		@Override
		protected void pushEnterArgs() {
			// this is the statement or connection being closed, matching the Call's single Object
			// parameter.
			loadThis();
		}
	}
}
