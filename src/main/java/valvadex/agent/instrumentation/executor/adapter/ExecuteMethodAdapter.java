/*
 * Rewrites an execute method so its Runnable argument passes through ExecutorAdvice.beforeExecute
 * on entry, and afterExecute runs on every exit. visitCode emits the entry call, visitInsn adds
 * the exit call before each return, and visitMaxs appends a catch-all handler that repeats it and
 * rethrows. Before and after calls must pair up, because beforeExecute increments a depth counter
 * for each executor class and afterExecute decrements it.
 */
package valvadex.agent.instrumentation.executor.adapter;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Executor.execute 메서드를 위한 ASM 메서드 어댑터
 */
public class ExecuteMethodAdapter extends LocalVariablesSorter implements Opcodes {
    private static final String ADVICE_CLASS = "valvadex/agent/instrumentation/executor/advice/ExecutorAdvice";
    private static final String BEFORE_METHOD = "beforeExecute";
    private static final String BEFORE_DESC = "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/lang/Runnable;";
    private static final String AFTER_METHOD = "afterExecute";
    private static final String AFTER_DESC = "(Ljava/util/concurrent/Executor;)V";

    private final String owner;
    private final boolean isStatic;
    /**
     * Placed after the injected entry code, so the catch-all range covers only the original body.
     */
    private final Label startFinally = new Label();

    public ExecuteMethodAdapter(int access, String desc, MethodVisitor mv, String owner, boolean isStatic) {
        super(IASM.API, access, desc, mv);
        this.owner = owner;
        this.isStatic = isStatic;
    }

    @Override
    public void visitCode() {
        mv.visitCode();

        // void execute(Runnable command) → param0 at slot 1
        int cmdSlot = isStatic ? 0 : 1;

        // command = beforeExecute(command, this)
        mv.visitVarInsn(ALOAD, cmdSlot);

        // push executor: at execute(), 'this' is in slot 0 for instance methods
        if (isStatic) {
            mv.visitInsn(ACONST_NULL);
        } else {
            mv.visitVarInsn(ALOAD, 0); // this
        }

        mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, BEFORE_METHOD, BEFORE_DESC, false);

        // Overwriting the argument slot makes the body use the advice result: a
        // ContextPropagatingRunnable, or the untouched command when wrapping is declined.
        mv.visitVarInsn(ASTORE, cmdSlot);

        mv.visitLabel(startFinally);
    }

    @Override
    public void visitInsn(int opcode) {
        // IRETURN through RETURN is the contiguous range of return opcodes; the after call
        // consumes only the executor it pushes, so any return value stays below it.
        if (opcode >= IRETURN && opcode <= RETURN) {
            // push executor again for after
            emitAfterExecute();
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // exception 발생 시에도 afterExecute 호출되도록 처리
        Label endFinally = new Label();
        // A null type catches every Throwable; endFinally is placed after the whole body, so the
        // range spans it.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // The handler starts with the Throwable on the stack; one copy is stored so it can be
        // rethrown once the counter is restored.
        mv.visitInsn(DUP);

        int errSlot = newLocal(Type.getType(Throwable.class));
        mv.visitVarInsn(ASTORE, errSlot);

        emitAfterExecute();

        mv.visitVarInsn(ALOAD, errSlot);
        mv.visitInsn(ATHROW);

        mv.visitMaxs(maxStack + 4, maxLocals + 2);
    }

    private void emitAfterExecute() {
        if (isStatic) {
            mv.visitInsn(ACONST_NULL);
        } else {
            mv.visitVarInsn(ALOAD, 0);
        }
        mv.visitMethodInsn(INVOKESTATIC, ADVICE_CLASS, AFTER_METHOD, AFTER_DESC, false);
    }
}
