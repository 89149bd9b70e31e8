/*
 * Finds the methods a loaded class serves over RMI and wraps each one with start and end calls.
 * transform skips JDK, proxy and stub classes. It then collects name+descriptor keys from every
 * Remote interface the class lists, walking super interfaces recursively; a class with no such
 * keys passes through. Each matching concrete instance method gets startRemoteMethod with the
 * object, its name, its descriptor and an optional argument text, and gets endRemoteMethod on
 * exit.
 */
package valvadex.agent.instrumentation.rmi;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Application remote objects: a class implementing an interface that extends java.rmi.Remote
 * gets RmiTrace.startRemoteMethod and endRemoteMethod around the methods of those interfaces, so
 * the server transaction is named after the called method.
 */
public class RmiTargetObjectASM extends IASM implements Opcodes {
	private static final String RT = "valvadex/agent/instrumentation/rmi/trace/RmiTrace";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(RT, "startRemoteMethod",
			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(RT, "endRemoteMethod",
			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc desc) {
		// JDK classes (registry, DGC) and client stubs are not application remote objects.
		if (className.startsWith("java/") || className.startsWith("sun/") || className.startsWith("jdk/")
				|| className.startsWith("com/sun/proxy/") || desc.interfaces == null
				|| AsmUtil.isA(desc, "java/rmi/server/RemoteStub"))
			return cv;
		// Only the interfaces the class itself declares are walked, so methods a superclass takes
		// from a Remote interface are not collected here.
		final HashSet<String> methods = new HashSet<String>();
		for (int i = 0; i < desc.interfaces.length; i++) {
			remoteMethods(desc.interfaces[i], methods);
		}
		if (methods.isEmpty())
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, mdesc, signature, exceptions);
				// Keys match on name plus descriptor, so an overload with other parameters is not
				// wrapped, and bridge copies are skipped so that only the real implementation is
				// wrapped.
				if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0
						|| methods.contains(name + mdesc) == false)
					return mv;
				return new HookAdviceAdapter(mv, access, className, name, mdesc, START, END) {
					@Override
					protected void pushEnterArgs() {
						loadThis();
						push(methodName);
						push(methodDesc);
						// Only the first argument is captured. For sell(I)V called with 42, the
						// int is loaded, boxed to Integer and turned into "42". A null reference
						// argument becomes "null", and a method with no arguments passes null.
						if (ConfInstrumentation.instrumentation_rmi_capture_param_enabled
								&& Type.getArgumentTypes(methodDesc).length > 0) {
							loadArg(0);
							box(Type.getArgumentTypes(methodDesc)[0]);
							visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf",
									"(Ljava/lang/Object;)Ljava/lang/String;", false);
						} else {
							visitInsn(ACONST_NULL);
						}
					}

					@Override
					protected void pushExitArgs() {
						loadStat();
						loadReturn();
						loadThrown();
					}
				};
			}
		};
	}

	/** Adds name+desc of the methods of iface and its super interfaces when it extends Remote. */
	private static void remoteMethods(String iface, final HashSet<String> methods) {
		if ("java/rmi/Remote".equals(iface))
			return;
		ClassReader cr = AsmUtil.readClass(iface);
		// A class file that cannot be read, or a class that is not an interface, adds nothing.
		if (cr == null || AsmUtil.isInterface(cr.getAccess()) == false)
			return;
		ClassDesc d = new ClassDesc();
		d.name = iface;
		d.interfaces = cr.getInterfaces();
		// The check runs at every level, so a super interface that AsmUtil.isA does not see as a
		// Remote contributes none of its methods.
		if (AsmUtil.isA(d, "java/rmi/Remote") == false)
			return;
		cr.accept(new ClassVisitor(API) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String mdesc, String signature,
					String[] exceptions) {
				// Static interface methods are not remote calls; SKIP_CODE avoids parsing method
				// bodies, since only signatures are needed.
				if ((access & ACC_STATIC) == 0)
					methods.add(name + mdesc);
				return null;
			}
		}, ClassReader.SKIP_CODE);
		String[] supers = cr.getInterfaces();
		for (int i = 0; i < supers.length; i++) {
			remoteMethods(supers[i], methods);
		}
	}

	public void reserved(ReservedSet reserved) {
		// targets are the application's remote classes, found by type
	}
}
