package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;

/**
 * The _jspService method of every compiled JSP page (an HttpJspPage, javax or jakarta) is a
 * method step of the current transaction, named by the page's class.
 */
public class JspServletASM extends MethodASM {

	public JspServletASM() {
		// The leading * in the descriptor lets both the javax and the jakarta response types
		// match.
		super(new String[] { "*._jspService(*servlet/http/HttpServletResponse;)V" }, START, END);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
		// Only HttpJspPage implementations are woven; another class with a matching _jspService
		// passes through.
		if (AsmUtil.isA(desc, "javax/servlet/jsp/HttpJspPage") == false
				&& AsmUtil.isA(desc, "jakarta/servlet/jsp/HttpJspPage") == false)
			return cv;
		return super.transform(cv, className, desc);
	}
}
