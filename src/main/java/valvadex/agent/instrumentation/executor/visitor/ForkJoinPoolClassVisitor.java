package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Wraps ForkJoinPool's execute(Runnable) and its Runnable and Callable submit methods; the
 * ForkJoinTask overloads are left alone.
 */
public class ForkJoinPoolClassVisitor extends ClassVisitor {
	private static final String SUBMIT_CALLABLE = "submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/ForkJoinTask;";
	private static final String SUBMIT_RUNNABLE = "submit(Ljava/lang/Runnable;)Ljava/util/concurrent/ForkJoinTask;";
	private static final String SUBMIT_RUNNABLE_RESULT = "submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/ForkJoinTask;";

	private String className;

	public ForkJoinPoolClassVisitor(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.className = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		String key = name + desc;
		if (ExecutorClassVisitor.EXECUTE.equals(key) || SUBMIT_RUNNABLE.equals(key) || SUBMIT_RUNNABLE_RESULT.equals(key))
			return ExecutorClassVisitor.runnable(access, desc, mv, className);
		if (SUBMIT_CALLABLE.equals(key))
			return ExecutorClassVisitor.callable(access, desc, mv, className);
		return mv;
	}
}
