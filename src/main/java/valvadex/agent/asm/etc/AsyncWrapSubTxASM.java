package valvadex.agent.asm.etc;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.PatternASM;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * In the methods its patterns match, the value of one functional type at the point (argument
 * index, or -1 for the return value) is wrapped by TraceAsync so that it runs as a sub-transaction
 * of the current transaction (TxTrace.startBranch, endBranch). A method whose value at the point is
 * declared with another type is left alone.
 */
public class AsyncWrapSubTxASM extends PatternASM {
	private static final Map<String, HookAdviceAdapter.Call> WRAPS = new HashMap<String, HookAdviceAdapter.Call>();
	static {
		String[] types = { "Ljava/util/function/Supplier;", "Ljava/lang/Runnable;", "Ljava/util/function/Consumer;",
				"Ljava/util/concurrent/Future;", "Ljava/util/function/Function;" };
		for (int i = 0; i < types.length; i++) {
			String t = types[i];
			// Example: Ljava/lang/Runnable; gives wrapRunnable with descriptor
			// (Ljava/lang/Runnable;Ljava/lang/String;)Ljava/lang/Runnable;.
			WRAPS.put(t, new HookAdviceAdapter.Call("valvadex/agent/trace/TraceAsync",
					"wrap" + t.substring(t.lastIndexOf('/') + 1, t.length() - 1), "(" + t + "Ljava/lang/String;)" + t));
		}
	}

	/** The TraceAsync call that wraps a value of this type descriptor, or null for other types. */
	public static HookAdviceAdapter.Call getWrap(String type) {
		return WRAPS.get(type);
	}

	private final String type;
	private final HookAdviceAdapter.Call wrap;
	private final int point;

	public AsyncWrapSubTxASM(String typeDescriptor, String[] patterns, int point) {
		super(patterns);
		this.type = typeDescriptor;
		this.wrap = getWrap(typeDescriptor);
		this.point = point;
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		// The point must be a real argument index, and its declared type must equal the descriptor
		// exactly; sub-types don't count.
		if (point >= 0 && point < args.length && args[point].getDescriptor().equals(type))
			return new WrapArg(mv, access, className, name, desc, wrap, point, null);
		if (point < 0 && Type.getReturnType(desc).getDescriptor().equals(type)) {
			return new HookAdviceAdapter(mv, access, className, name, desc, null, wrap) {
				{
					// The return value is replaced by the wrapped one, and a throwing exit is left
					// unwrapped.
					exitOnThrow = false;
					exitReplacesReturn = true;
				}

				@Override
				protected void pushExitArgs() {
					loadReturn();
					// A wrapped return value gets null as the wrap call's String argument.
					visitInsn(ACONST_NULL);
				}
			};
		}
		return mv;
	}

	/**
	 * Replaces argument arg, at the method's entry, with what the wrap call returns for it (kept
	 * when the call fails). task goes to the call as its second argument.
	 */
	public static class WrapArg extends HookAdviceAdapter {
		private final int arg;
		private final String task;

		public WrapArg(MethodVisitor mv, int access, String className, String name, String desc, Call wrap, int arg,
				String task) {
			super(mv, access, className, name, desc, wrap, null);
			this.arg = arg;
			this.task = task;
		}

		@Override
		protected void pushEnterArgs() {
			loadArg(arg);
			// The wrap call takes the value and then the task string, which may be null.
			if (task == null)
				visitInsn(ACONST_NULL);
			else
				push(task);
		}

		@Override
		protected void onMethodEnter() {
			// super runs the wrap call, whose result loadStat then reads.
			super.onMethodEnter();
			Label keep = new Label();
			loadStat();
			// A null result keeps the original argument; otherwise the result is stored into the
			// argument's slot, so the body sees the wrapped value.
			ifNull(keep);
			loadStat();
			storeArg(arg);
			mark(keep);
		}
	}
}
