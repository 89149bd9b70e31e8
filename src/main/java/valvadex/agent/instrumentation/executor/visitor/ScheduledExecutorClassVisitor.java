package valvadex.agent.instrumentation.executor.visitor;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Wraps schedule, scheduleAtFixedRate and scheduleWithFixedDelay, plus execute and submit, of a
 * scheduled executor; the owner name comes from visit().
 */
public class ScheduledExecutorClassVisitor extends ClassVisitor {
	private static final String SCHEDULE_RUNNABLE = "schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;";
	private static final String SCHEDULE_CALLABLE = "schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;";
	private static final String AT_FIXED_RATE = "scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;";
	private static final String WITH_FIXED_DELAY = "scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;";

	private String className;

	public ScheduledExecutorClassVisitor(ClassVisitor cv) {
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
		if (SCHEDULE_RUNNABLE.equals(key) || AT_FIXED_RATE.equals(key) || WITH_FIXED_DELAY.equals(key)
				|| ExecutorClassVisitor.EXECUTE.equals(key) || ExecutorClassVisitor.SUBMIT_RUNNABLE.equals(key)
				|| ExecutorClassVisitor.SUBMIT_RUNNABLE_RESULT.equals(key))
			return ExecutorClassVisitor.runnable(access, desc, mv, className);
		if (SCHEDULE_CALLABLE.equals(key) || ExecutorClassVisitor.SUBMIT_CALLABLE.equals(key))
			return ExecutorClassVisitor.callable(access, desc, mv, className);
		return mv;
	}
}
