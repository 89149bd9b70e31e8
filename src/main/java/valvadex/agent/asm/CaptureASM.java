package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Hands one value of each method its setting names, boxed, to TraceCapture.<method>(Object): the
 * first argument on entry, or the return value at each normal return. A method without that value
 * is left alone.
 */
class CaptureASM extends PatternASM {
	private final HookAdviceAdapter.Call call;
	private final boolean atReturn;

	CaptureASM(String[] setting, String method, boolean atReturn) {
		super(setting);
		// The descriptor is fixed, so each named TraceCapture method must take exactly one Object.
		this.call = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceCapture", method, "(Ljava/lang/Object;)V");
		this.atReturn = atReturn;
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		if (atReturn) {
			if (Type.getReturnType(desc).getSort() == Type.VOID)
				return mv;
			return new HookAdviceAdapter(mv, access, className, name, desc, null, call) {
				{
					// Only normal returns. A method that throws hands over nothing.
					exitOnThrow = false;
				}

				@Override
				protected void pushExitArgs() {
					loadReturn();
				}
			};
		}
		// In entry mode a method without arguments is left unchanged.
		if (Type.getArgumentTypes(desc).length == 0)
			return mv;
		return new HookAdviceAdapter(mv, access, className, name, desc, call, null) {
			@Override
			protected void pushEnterArgs() {
				loadArg(0);
				// A primitive first argument is boxed to match the Object parameter, so a long
				// becomes a Long.
				box(Type.getArgumentTypes(methodDesc)[0]);
			}
		};
	}
}
