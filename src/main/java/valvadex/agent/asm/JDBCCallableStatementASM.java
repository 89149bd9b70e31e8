package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Connection.prepareCall hands the sql of each CallableStatement to TraceSQL.prepare; the
 * statement's indexed setXxx calls and execute*() calls are traced as for a PreparedStatement.
 */
public class JDBCCallableStatementASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "java/sql/Connection"))
			return new JDBCPreparedStatementASM.PrepareCV(cv, className, "prepareCall");
		if (AsmUtil.isA(desc, "java/sql/CallableStatement"))
			return new JDBCPreparedStatementASM.PreparedCV(cv, className);
		return cv;
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}
}
