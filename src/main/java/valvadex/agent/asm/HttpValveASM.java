package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * Tomcat's engine valve, the first to see each request, runs it as an HTTP transaction; the
 * servlet hook further in then finds the request already traced.
 */
public class HttpValveASM extends IASM {
	static final String TARGET = "org/apache/catalina/core/StandardEngineValve";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (ConfHook.hook_http_default_enabled == false || TARGET.equals(className) == false)
			return cv;
		return new HttpTxCV(cv, className, "invoke",
				"(Lorg/apache/catalina/connector/Request;Lorg/apache/catalina/connector/Response;)V");
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(TARGET));
	}
}
