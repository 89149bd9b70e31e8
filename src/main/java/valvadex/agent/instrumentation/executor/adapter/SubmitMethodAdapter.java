/*
 * Instruments submit(Runnable) in the same way as execute, reusing the beforeExecute and
 * afterExecute advice, so both calls share one depth counter per executor class. The entry code
 * swaps the Runnable in its slot for the advice result before the original body runs. Each return
 * and the appended catch-all handler call afterExecute, so the counter falls back after one
 * submission whichever way the method exits.
 */
package valvadex.agent.instrumentation.executor.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * submit(Runnable) 메서드를 위한 ASM 메서드 어댑터
 *
 * 타겟 메서드: public Future<?> submit(Runnable task)
 */
public class SubmitMethodAdapter extends LocalVariablesSorter implements Opcodes {

    private static final String ADVICE_CLASS = "valvadex/agent/instrumentation/executor/advice/ExecutorAdvice";
    /**
     * Reusing the execute advice means a submit that itself calls execute on the same executor
     * class sees a depth above zero, so the task is wrapped only once.
     */
    private static final String BEFORE_METHOD = "beforeExecute";
    private static final String BEFORE_DESC = "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/lang/Runnable;";
    private static final String AFTER_METHOD = "afterExecute";
    private static final String AFTER_DESC = "(Ljava/util/concurrent/Executor;)V";

    private final String owner;
    private final boolean isStatic;
    /**
     * The handler range starts here, after the entry call, so it protects only the body that
     * follows.
     */
    private final Label startFinally = new Label();

    public SubmitMethodAdapter(int access, String desc, MethodVisitor mv, String owner, boolean isStatic) {
        super(IASM.API, access, desc, mv);
        this.owner = owner;
        this.isStatic = isStatic;
    }

    @Override
    public void visitCode() {
        mv.visitCode();

        // Runnable task parameter at slot 1 (non-static)
        int taskSlot = isStatic ? 0 : 1;

        // beforeExecute(task, this) returns the task to use
        mv.visitVarInsn(ALOAD, taskSlot);

        if (isStatic) {
            mv.visitInsn(ACONST_NULL);
        } else {
            mv.visitVarInsn(ALOAD, 0); // this
        }

        // The stack then holds just the returned Runnable, which is stored back into the task
        // slot.
        mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, BEFORE_METHOD, BEFORE_DESC, false);

        // Store returned (wrapped) task back to parameter slot
        mv.visitVarInsn(ASTORE, taskSlot);

        mv.visitLabel(startFinally);
    }

    @Override
    public void visitInsn(int opcode) {
        // Matches every typed and void return; the after call goes in first so it runs just before
        // the method leaves.
        if ((opcode >= IRETURN) && (opcode <= RETURN)) {
            // push executor again for after
            emitAfterExecute();
        }

        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // exception 발생 시에도 afterExecute 호출되도록 처리
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // The Throwable is duplicated and one copy saved in a fresh local, so afterExecute can run
        // before it is rethrown unchanged.
        mv.visitInsn(DUP);

        int errorSlot = newLocal(Type.getType(Throwable.class));
        mv.visitVarInsn(ASTORE, errorSlot);

        emitAfterExecute();

        mv.visitVarInsn(ALOAD, errorSlot);
        mv.visitInsn(ATHROW);

        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }

    /**
     * Pushes the executor, or null when static, matching AFTER_DESC, and leaves the stack as it
     * was before.
     */
    private void emitAfterExecute() {
        if (isStatic) {
            mv.visitInsn(ACONST_NULL);
        } else {
            mv.visitVarInsn(ALOAD, 0);
        }
        mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, AFTER_METHOD, AFTER_DESC, false);
    }
}
