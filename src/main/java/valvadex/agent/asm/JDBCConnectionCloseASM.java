package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Connection.close() is reported to TraceSQL.closeConnection, which ends the connection's leak
 * tracking.
 */
public class JDBCConnectionCloseASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/Connection") == false)
			return cv;
		return new JDBCStatementASM.InstanceCV(cv, className) {
			@Override
			MethodVisitor weave(MethodVisitor mv, int access, String name, String mdesc) {
				if ("close".equals(name) == false || "()V".equals(mdesc) == false)
					return mv;
				return new JDBCStatementASM.CloseMV(mv, access, className, name, mdesc, "closeConnection");
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}
}
