package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * jakarta.servlet HttpServlet.service(ServletRequest, ServletResponse) runs as an HTTP transaction.
 */
public class HttpJakartaASM extends IASM {
	static final String TARGET = "jakarta/servlet/http/HttpServlet";

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		if (ConfHook.hook_http_default_enabled == false || TARGET.equals(className) == false)
			return cv;
		return new HttpTxCV(cv, className, "service",
				"(Ljakarta/servlet/ServletRequest;Ljakarta/servlet/ServletResponse;)V");
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(TARGET));
	}
}
