package valvadex.agent.asm;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * The work given to CompletableFuture's ...Async methods (a Supplier, Runnable, Function or
 * Consumer argument) is wrapped so that it runs as a background transaction of the submitter's
 * (TraceAsync, TxTraceBackground.startTxForExecutor), named "CompletableFuture.<method>".
 */
public class CompletableFutureASM extends IASM {
	private static final String TARGET = "java/util/concurrent/CompletableFuture";

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (TARGET.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || AsmUtil.hasCode(access) == false || name.endsWith("Async") == false)
					return mv;
				Type[] args = Type.getArgumentTypes(desc);
				for (int i = 0; i < args.length; i++) {
					HookAdviceAdapter.Call wrap = AsyncWrapSubTxASM.getWrap(args[i].getDescriptor());
					if (wrap != null && "Ljava/util/concurrent/Future;".equals(args[i].getDescriptor()) == false)
						return new AsyncWrapSubTxASM.WrapArg(mv, access, className, name, desc, wrap, i,
								"CompletableFuture." + name);
				}
				return mv;
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(TARGET));
	}
}
