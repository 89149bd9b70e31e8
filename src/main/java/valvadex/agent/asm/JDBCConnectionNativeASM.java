package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Connection.nativeSQL(String) answers the agent's marker queries (AsmSQL) before the driver sees
 * them; DBSidUtil asks it for the connection hash and the database type.
 */
public class JDBCConnectionNativeASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (ConfHook.hook_db_native_enabled == false || AsmUtil.isA(desc, "java/sql/Connection") == false)
			return cv;
		return new JDBCStatementASM.InstanceCV(cv, className) {
			@Override
			MethodVisitor weave(MethodVisitor mv, int access, String name, String mdesc) {
				if ("nativeSQL".equals(name) == false || "(Ljava/lang/String;)Ljava/lang/String;".equals(mdesc) == false)
					return mv;
				return new AdviceAdapter(API, mv, access, name, mdesc) {
					@Override
					protected void onMethodEnter() {
						// String answer = AsmSQL.nativeSQL(this, sql); if (answer != null) return answer;
						loadThis();
						loadArg(0);
						visitMethodInsn(INVOKESTATIC, "valvadex/agent/asm/util/AsmSQL", "nativeSQL",
								"(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;", false);
						dup();
						Label driver = new Label();
						visitJumpInsn(IFNULL, driver);
						visitInsn(ARETURN);
						visitLabel(driver);
						pop();
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		// targets are any driver's classes, found by type
	}
}
