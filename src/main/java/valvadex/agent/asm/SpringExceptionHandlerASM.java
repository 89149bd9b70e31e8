package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * An exception that Spring MVC hands to its exception resolvers has been handled by the
 * application and never reaches the servlet hook, so it is recorded as the transaction's error
 * (TxTrace.error) on entry of AbstractHandlerExceptionResolver.resolveException.
 */
public class SpringExceptionHandlerASM extends PatternASM {
	public SpringExceptionHandlerASM() {
		// (request, response, handler, Exception), javax or jakarta
		super(new String[] { "org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver"
				+ ".resolveException(*Ljava/lang/Object;Ljava/lang/Exception;)*" });
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		// Only an entry call is woven, so error is recorded before any resolver runs, whether or
		// not one handles the exception.
		return new HookAdviceAdapter(mv, access, className, name, desc, MethodErrorASM.ERROR, null) {
			@Override
			protected void pushEnterArgs() {
				// Argument 3 is the Exception, after request, response and handler.
				loadArg(3);
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Collections.singleton(
				"org/springframework/web/servlet/handler/AbstractHandlerExceptionResolver"));
	}
}
