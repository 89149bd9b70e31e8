package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Wraps the three submit methods of AbstractExecutorService.
 */
public class AbstractExecutorServiceClassVisitor extends ClassVisitor {
	private final String className;

	public AbstractExecutorServiceClassVisitor(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		String key = name + desc;
		if (ExecutorClassVisitor.SUBMIT_RUNNABLE.equals(key) || ExecutorClassVisitor.SUBMIT_RUNNABLE_RESULT.equals(key))
			return ExecutorClassVisitor.runnable(access, desc, mv, className);
		if (ExecutorClassVisitor.SUBMIT_CALLABLE.equals(key))
			return ExecutorClassVisitor.callable(access, desc, mv, className);
		return mv;
	}
}
