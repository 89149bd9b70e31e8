package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * An exception that Spring MVC hands to its exception resolvers has been handled by the
 * application and never reaches the servlet hook, so it is recorded as the transaction's error
 * (TxTrace.error) on entry of AbstractHandlerExceptionResolver.resolveException.
 */
public class SpringExceptionHandlerASM extends IASM {
	static final String TARGET = "org/springframework/web/servlet/handler/AbstractHandlerExceptionResolver";

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (TARGET.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				// (request, response, handler, Exception), javax or jakarta
				if (mv == null || AsmUtil.hasCode(access) == false || "resolveException".equals(name) == false
						|| mdesc.indexOf("Ljava/lang/Object;Ljava/lang/Exception;)") < 0)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, mdesc, MethodErrorASM.ERROR, null) {
					@Override
					protected void pushEnterArgs() {
						loadArg(3);
					}
				};
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(TARGET));
	}
}
