package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * ResultSet implementations: each next() result goes to TraceSQL.rsNext, close() to
 * TraceSQL.rsClose.
 */
public class JDBCResultSetASM extends IASM implements Opcodes {
	private static final HookAdviceAdapter.Call NEXT = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE, "rsNext",
			"(Z)V");
	private static final HookAdviceAdapter.Call CLOSE = new HookAdviceAdapter.Call(JDBCStatementASM.TRACE,
			"rsClose", "()V");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/ResultSet") == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || (access & ACC_STATIC) != 0)
					return mv;
				if ("next".equals(name) && "()Z".equals(mdesc)) {
					return new HookAdviceAdapter(mv, access, className, name, mdesc, null, NEXT) {
						{
							exitOnThrow = false;
						}

						@Override
						protected void pushExitArgs() {
							loadReturnValue();
						}
					};
				}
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
