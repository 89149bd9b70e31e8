package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The _jspService method of every compiled JSP page (an HttpJspPage, javax or jakarta) is a
 * method step of the current transaction, named by the page's class.
 */
public class JspServletASM extends IASM {

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (AsmUtil.isA(desc, "javax/servlet/jsp/HttpJspPage") == false
				&& AsmUtil.isA(desc, "jakarta/servlet/jsp/HttpJspPage") == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || "_jspService".equals(name) == false
						|| mdesc.endsWith("servlet/http/HttpServletResponse;)V") == false)
					return mv;
				return MethodASM.step(mv, access, className, name, mdesc, MethodASM.START, MethodASM.END);
			}
		};
	}

	public void reserved(ReservedSet reserved) {
	}
}
