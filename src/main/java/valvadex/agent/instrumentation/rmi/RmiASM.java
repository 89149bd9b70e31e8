/*
 * Rewrites three JDK RMI classes as they load. transform passes any other class through untouched.
 * For a match it wraps only one method per class, each in a HookAdviceAdapter whose enter and exit
 * calls go to the RmiTrace, RmiContextPropagator or RmiContextDispatcher helpers. In the client
 * invoke, InvokeMV also splices a propagation call right after the connection is obtained, so the
 * context is written on that connection before the request goes out. reserved lists the three
 * class names.
 */
package valvadex.agent.instrumentation.rmi;

import java.util.Arrays;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * The JDK's RMI transport: the client call (UnicastRef.invoke) becomes an outbound-call step and
 * sends the trace context on its connection before the call; the server dispatch
 * (UnicastServerRef.dispatch) runs as a transaction; ObjectTable.getTarget hands the context call
 * to RmiContextDispatcher.
 */
public class RmiASM extends IASM {
	private static final String UNICAST_REF = "sun/rmi/server/UnicastRef";
	private static final String UNICAST_SERVER_REF = "sun/rmi/server/UnicastServerRef";
	private static final String OBJECT_TABLE = "sun/rmi/transport/ObjectTable";

	private static final String RT = "valvadex/agent/instrumentation/rmi/trace/RmiTrace";
	/**
	 * startInvoke returns an Object that the exit side loads with loadStat as the first argument
	 * of endInvoke, pairing each call's start with its end.
	 */
	private static final HookAdviceAdapter.Call START_INVOKE = new HookAdviceAdapter.Call(RT, "startInvoke",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END_INVOKE = new HookAdviceAdapter.Call(RT, "endInvoke",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");
	private static final HookAdviceAdapter.Call PROPAGATE = new HookAdviceAdapter.Call(
			"valvadex/agent/instrumentation/rmi/trace/RmiContextPropagator", "propagateContext",
			"(Lsun/rmi/transport/Connection;)V");
	private static final HookAdviceAdapter.Call START_DISPATCH = new HookAdviceAdapter.Call(RT, "startDispatch",
			"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END_DISPATCH = new HookAdviceAdapter.Call(RT, "endDispatch",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");
	private static final HookAdviceAdapter.Call INTERCEPT = new HookAdviceAdapter.Call(
			"valvadex/agent/instrumentation/rmi/trace/RmiContextDispatcher", "interceptTarget",
			"(Ljava/lang/Object;Lsun/rmi/transport/Target;)Lsun/rmi/transport/Target;");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		if (UNICAST_REF.equals(className) == false && UNICAST_SERVER_REF.equals(className) == false
				&& OBJECT_TABLE.equals(className) == false)
			return cv;
		if (ConfInstrumentation.debug_instrumentation_rmi_enabled) {
			Logger.println("RMI", "transforming: " + className);
		}
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				// Methods without code have nothing to wrap, so they are returned as they are.
				if (mv == null || AsmUtil.hasCode(access) == false)
					return mv;
				String key = name + mdesc;
				if (UNICAST_REF.equals(className)
						&& "invoke(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;".equals(key))
					return new InvokeMV(mv, access, className, name, mdesc);
				if (UNICAST_SERVER_REF.equals(className)
						&& "dispatch(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V".equals(key)) {
					return new HookAdviceAdapter(mv, access, className, name, mdesc, START_DISPATCH, END_DISPATCH) {
						@Override
						protected void pushEnterArgs() {
							// startDispatch gets the remote object and the incoming RemoteCall.
							loadArg(0);
							loadArg(1);
						}

						@Override
						protected void pushExitArgs() {
							loadStat();
							// dispatch returns void, so endDispatch receives null in its
							// return-value slot.
							visitInsn(ACONST_NULL);
							loadThrown();
						}
					};
				}
				// The (Remote) overload is left alone: the context call arrives by endpoint.
				if (OBJECT_TABLE.equals(className)
						&& "getTarget(Lsun/rmi/transport/ObjectEndpoint;)Lsun/rmi/transport/Target;".equals(key)) {
					// There is no enter call here. interceptTarget gets the table and the found
					// Target and returns a Target, which exitReplacesReturn makes getTarget's
					// result; with exitOnThrow off, a failing lookup skips it.
					return new HookAdviceAdapter(mv, access, className, name, mdesc, null, INTERCEPT) {
						{
							exitOnThrow = false;
							exitReplacesReturn = true;
						}

						@Override
						protected void pushExitArgs() {
							loadArg(0);
							loadReturn();
						}
					};
				}
				return mv;
			}
		};
	}

	public void reserved(ReservedSet reserved) {
		reserved.addClass(Arrays.asList(UNICAST_REF, UNICAST_SERVER_REF, OBJECT_TABLE));
	}

	/**
	 * The client call: startInvoke(remote, method, args, this) and endInvoke(ctx, return value,
	 * throwable), and the trace context sent right after the connection is taken from the
	 * channel, before the call goes out on it.
	 */
	static class InvokeMV extends HookAdviceAdapter {
		/**
		 * Stays -1 until the first newConnection call is seen; after that, any later call in the
		 * same method reuses the one local slot.
		 */
		private int connLocal = -1;

		InvokeMV(MethodVisitor mv, int access, String className, String name, String desc) {
			super(mv, access, className, name, desc, START_INVOKE, END_INVOKE);
		}

		@Override
		protected void pushEnterArgs() {
			// startInvoke gets the remote, the Method, the argument array and the UnicastRef
			// itself.
			loadArg(0);
			loadArg(1);
			loadArg(2);
			loadThis();
		}

		@Override
		protected void pushExitArgs() {
			loadStat();
			loadReturn();
			loadThrown();
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
			// The original call runs first, leaving the new Connection on the operand stack.
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			if (opcode == INVOKEINTERFACE && "sun/rmi/transport/Channel".equals(owner) && "newConnection".equals(name)) {
				if (connLocal < 0)
					connLocal = newLocal(Type.getObjectType("sun/rmi/transport/Connection"));
				// Stores the connection, passes it to propagateContext, then pushes it back so the
				// original code still receives the object it expected.
				storeLocal(connLocal);
				invokeGuarded(PROPAGATE, connLocal);
				loadLocal(connLocal);
			}
		}
	}
}
