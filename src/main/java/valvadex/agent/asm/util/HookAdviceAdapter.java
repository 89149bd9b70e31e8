package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.AnnotationVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.TypePath;
import valvadex.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Weaves static runtime calls around one method: an entry call whose result is kept for the exit
 * call (loadStat), and an exit call made before every return and, from a catch-all handler, when
 * the method throws; the throwable is then rethrown. Sub-classes push the arguments in
 * pushEnterArgs and pushExitArgs.
 */
public class HookAdviceAdapter extends AdviceAdapter {

	public static class Call {
		public final String owner;
		public final String name;
		public final String desc;

		public Call(String owner, String name, String desc) {
			this.owner = owner;
			this.name = name;
			this.desc = desc;
		}
	}

	private static final Type THROWABLE = Type.getType(Throwable.class);
	/**
	 * Modes of guarded: push the entry arguments, push the exit arguments, or load one local.
	 */
	private static final int ENTER = 0;
	private static final int EXIT = 1;
	private static final int LOCAL = 2;

	protected final String className;
	protected final String methodName;
	protected final String methodDesc;
	private final boolean isStatic;
	private final Call enter;
	private final Call exit;
	/**
	 * Sub-classes may turn these off before the code is visited.
	 */
	protected boolean exitOnReturn = true;
	protected boolean exitOnThrow = true;
	/** At a normal return, the exit call's result (of the return type) becomes the return value. */
	protected boolean exitReplacesReturn = false;

	private final Type returnType;
	/**
	 * -1 until the local is allocated.
	 */
	private int statLocal = -1;
	private int returnLocal = -1;
	private int thrownLocal = -1;
	/** True while the exit call of a normal return, or of a throw, is being woven. */
	protected boolean atReturn;
	private boolean atThrow;
	private Label bodyStart;
	private List<Label[]> guards = new ArrayList<Label[]>();
	private List<Object[]> tryCatches = new ArrayList<Object[]>();

	public HookAdviceAdapter(MethodVisitor mv, int access, String className, String name, String desc, Call enter,
			Call exit) {
		super(IASM.API, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDesc = desc;
		this.isStatic = (access & ACC_STATIC) != 0;
		this.enter = enter;
		this.exit = exit;
		this.returnType = Type.getReturnType(desc);
	}

	/** Pushes the arguments of the entry call. */
	protected void pushEnterArgs() {
	}

	/** Pushes the arguments of the exit call; loadStat, loadReturn and loadThrown help. */
	protected void pushExitArgs() {
	}

	@Override
	protected void onMethodEnter() {
		if (enter != null) {
			if (Type.getReturnType(enter.desc).getSort() != Type.VOID) {
				statLocal = newLocal(Type.getReturnType(enter.desc));
				// Set to null before the entry call so the local is assigned on every path,
				// including when the entry call throws and skips its store.
				visitInsn(ACONST_NULL);
				storeLocal(statLocal);
			}
			guarded(enter, ENTER, -1);
		}
		if (exit != null && exitOnThrow) {
			// Placed after the entry call, so the catch-all does not cover it; the entry call's
			// failures stay with its own guard.
			bodyStart = new Label();
			visitLabel(bodyStart);
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// A throw is handled by the catch-all handler added in visitMaxs.
		if (opcode == ATHROW || exit == null || exitOnReturn == false)
			return;
		if (returnType.getSort() != Type.VOID) {
			// One local serves every return site.
			if (returnLocal < 0)
				returnLocal = newLocal(returnType);
			// The value is moved off the stack because guarded needs an empty operand stack. It is
			// loaded back for the original return instruction.
			storeLocal(returnLocal);
		}
		atReturn = true;
		guarded(exit, EXIT, -1);
		atReturn = false;
		if (returnType.getSort() != Type.VOID)
			loadLocal(returnLocal);
	}

	/**
	 * Without this ordering, an application handler covering a return site could catch a failure
	 * of the exit call.
	 */
	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		// Kept back so that the guards of the woven calls come first in the exception table.
		tryCatches.add(new Object[] { start, end, handler, type });
	}

	@Override
	public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String descriptor,
			boolean visible) {
		// Dropped: they name an exception table index, which the guards put first have shifted.
		return null;
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label handler = null;
		if (bodyStart != null) {
			handler = new Label();
			// Emitted after all of the method's code. It keeps the throwable, makes the exit call
			// with atThrow set, and rethrows the same object.
			visitLabel(handler);
			thrownLocal = newLocal(THROWABLE);
			storeLocal(thrownLocal);
			atThrow = true;
			guarded(exit, EXIT, -1);
			atThrow = false;
			loadLocal(thrownLocal);
			mv.visitInsn(ATHROW);
		}
		for (int i = 0; i < guards.size(); i++) {
			// Each guard adds two entries. A throw from the call goes to hookError; a throw from
			// hookError goes to dropped.
			Label[] g = guards.get(i);
			mv.visitTryCatchBlock(g[0], g[1], g[2], "java/lang/Throwable");
			mv.visitTryCatchBlock(g[2], g[3], g[4], "java/lang/Throwable");
		}
		for (int i = 0; i < tryCatches.size(); i++) {
			Object[] t = tryCatches.get(i);
			mv.visitTryCatchBlock((Label) t[0], (Label) t[1], (Label) t[2], (String) t[3]);
		}
		if (handler != null) {
			// Added after the application's handlers, so an exception the method catches itself
			// never triggers the exit. The range ends at the handler, so the rethrow is not caught
			// again. A null type catches everything.
			mv.visitTryCatchBlock(bodyStart, handler, handler, null);
		}
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * Emits the call with an empty operand stack inside its own handler: what it throws goes to
	 * AsmUtil.hookError and, if that fails too, is dropped.
	 */
	private void guarded(Call call, int mode, int argLocal) {
		Label start = new Label();
		Label end = new Label();
		Label handler = new Label();
		Label logged = new Label();
		Label dropped = new Label();
		Label done = new Label();
		// Recorded now and written to the exception table in visitMaxs.
		guards.add(new Label[] { start, end, handler, logged, dropped });

		visitLabel(start);
		if (mode == ENTER)
			pushEnterArgs();
		else if (mode == EXIT)
			pushExitArgs();
		else
			loadLocal(argLocal);
		visitMethodInsn(INVOKESTATIC, call.owner, call.name, call.desc, false);
		Type rt = Type.getReturnType(call.desc);
		// Every branch leaves the operand stack empty at done, matching the handler path.
		if (mode == ENTER && statLocal >= 0) {
			storeLocal(statLocal);
		} else if (mode == EXIT && atReturn && exitReplacesReturn) {
			storeLocal(returnLocal);
		} else if (rt.getSize() == 2) {
			visitInsn(POP2);
		} else if (rt.getSize() == 1) {
			visitInsn(POP);
		}
		visitLabel(end);
		goTo(done);
		// On entry the stack holds only the throwable, which hookError consumes.
		visitLabel(handler);
		visitMethodInsn(INVOKESTATIC, "valvadex/agent/asm/util/AsmUtil", "hookError", "(Ljava/lang/Throwable;)V",
				false);
		visitLabel(logged);
		goTo(done);
		visitLabel(dropped);
		// Discards what hookError threw; execution continues as if the call had returned.
		visitInsn(POP);
		visitLabel(done);
	}

	/**
	 * A guarded call anywhere in the method, taking the value of one local; its result is
	 * dropped. The operand stack must be empty.
	 */
	protected void invokeGuarded(Call call, int local) {
		guarded(call, LOCAL, local);
	}

	/** Pushes the entry call's result, or null when there is none. */
	protected void loadStat() {
		if (statLocal >= 0)
			loadLocal(statLocal);
		else
			visitInsn(ACONST_NULL);
	}

	/** Pushes the boxed return value at a normal return, otherwise null. */
	protected void loadReturn() {
		if (atReturn && returnType.getSort() != Type.VOID) {
			loadLocal(returnLocal);
			box(returnType);
		} else {
			visitInsn(ACONST_NULL);
		}
	}

	/** Pushes the return value as it is (not boxed); only while atReturn and the method is not void. */
	protected void loadReturnValue() {
		loadLocal(returnLocal);
	}

	/** Pushes the throwable when the method is leaving by one, otherwise null. */
	protected void loadThrown() {
		if (atThrow)
			loadLocal(thrownLocal);
		else
			visitInsn(ACONST_NULL);
	}

	protected void loadThisOrNull() {
		if (isStatic)
			visitInsn(ACONST_NULL);
		else
			loadThis();
	}

	/** Pushes class name, method name, descriptor, this (or null) and the arguments as Object[]. */
	protected void pushHookArgs() {
		push(className);
		push(methodName);
		push(methodDesc);
		loadThisOrNull();
		// loadArgArray boxes primitive arguments.
		loadArgArray();
	}
}
