package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Connection.close() is reported to TraceSQL.closeConnection, which ends the connection's leak
 * tracking.
 */
public class JDBCConnectionCloseASM extends IASM implements Opcodes {

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/Connection") == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || (access & ACC_STATIC) != 0
						|| "close".equals(name) == false || "()V".equals(mdesc) == false)
					return mv;
				return new JDBCStatementASM.CloseMV(mv, access, className, name, mdesc, JDBCStatementASM.TRACE,
						"closeConnection");
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}
}
