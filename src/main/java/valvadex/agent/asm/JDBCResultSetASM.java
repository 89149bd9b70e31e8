/*
 * Wraps the instance next() and close() methods of ResultSet implementations through InstanceCV.
 * After next() returns normally, its boolean goes to TraceSQL.rsNext. close() calls
 * TraceSQL.rsClose on entry, before the driver's own close code runs.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * ResultSet implementations: each next() result goes to TraceSQL.rsNext, close() to
 * TraceSQL.rsClose.
 */
public class JDBCResultSetASM extends IASM {
	private static final HookAdviceAdapter.Call NEXT = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE, "rsNext",
			"(Z)V");
	private static final HookAdviceAdapter.Call CLOSE = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE,
			"rsClose", "()V");

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/ResultSet") == false)
			return cv;
		return new JDBCStatementASM.InstanceCV(cv, className) {
			@Override
			MethodVisitor weave(MethodVisitor mv, int access, String name, String mdesc) {
				if ("next".equals(name) && "()Z".equals(mdesc)) {
					return new HookAdviceAdapter(mv, access, className, name, mdesc, null, NEXT) {
						{
							// A next() that throws reports nothing.
							exitOnThrow = false;
						}

						@Override
						protected void pushExitArgs() {
							// Pushes the returned boolean, matching rsNext's (Z) parameter, so a
							// false at the end of the rows also reaches rsNext.
							loadReturnValue();
						}
					};
				}
				// rsClose takes no arguments, so the result set itself is not passed.
				if ("close".equals(name) && "()V".equals(mdesc))
					return new HookAdviceAdapter(mv, access, className, name, mdesc, CLOSE, null);
				return mv;
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}
}
