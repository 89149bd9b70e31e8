/*
 * Applies JDBCConnectionOpenASM's OpenCV to DriverManager alone and wraps only
 * getConnection(String, Properties, Class). A connect through DriverManager thus becomes a
 * connection-open step, with the url as its first argument.
 */
package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * DriverManager.getConnection(url, info, caller), which every public getConnection calls, becomes
 * a connection-open step.
 */
public class JDBCDriverManagerOpenASM extends IASM {
	static final String TARGET = "java/sql/DriverManager";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// The class is matched by exact name, unlike the isA checks that the driver hooks use.
		if (TARGET.equals(className) == false)
			return cv;
		return new JDBCConnectionOpenASM.OpenCV(cv, className, "getConnection",
				"(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/Class;)Ljava/sql/Connection;");
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(TARGET));
	}
}
