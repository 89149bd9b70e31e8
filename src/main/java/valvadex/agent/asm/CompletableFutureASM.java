package valvadex.agent.asm;

import java.util.Arrays;

import valvadex.agent.asm.etc.AsyncWrapSubTxASM;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * The work given to CompletableFuture's ...Async methods (a Supplier, Runnable, Function or
 * Consumer argument) is wrapped so that it runs as a background transaction of the submitter's
 * (TraceAsync, TxTraceBackground.startTxForExecutor), named "CompletableFuture.<method>".
 */
public class CompletableFutureASM extends PatternASM {

	public CompletableFutureASM() {
		super(new String[] { "java.util.concurrent.CompletableFuture.*Async" });
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		for (int i = 0; i < args.length; i++) {
			HookAdviceAdapter.Call wrap = AsyncWrapSubTxASM.getWrap(args[i].getDescriptor());
			if (wrap != null && "Ljava/util/concurrent/Future;".equals(args[i].getDescriptor()) == false)
				return new AsyncWrapSubTxASM.WrapArg(mv, access, className, name, desc, wrap, i,
						"CompletableFuture." + name);
		}
		return mv;
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList("java/util/concurrent/CompletableFuture"));
	}
}
