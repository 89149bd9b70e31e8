/*
 * Hooks run around client RMI invocations and server dispatch to record trace steps. On the
 * client, startInvoke has RmiTraceHelper create an outgoing step with the thread-local
 * clientContext, which the propagator reads through getClientContext, and endInvoke finishes the
 * step. On the server, startDispatch starts a transaction and applies any payload the context
 * dispatcher stored. startRemoteMethod renames that transaction and pushes a method step, which
 * endRemoteMethod pops, and endDispatch ends the transaction and clears the stored payload. Each
 * start hook returns an object for its matching end hook, and null means nothing to finish.
 */
package valvadex.agent.instrumentation.rmi.trace;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class RmiTrace {

    /**
     * Holds the payload for the current outbound call on this thread; it is handed to the helper's
     * create and finish methods and read by the propagator.
     */
    private static final ThreadLocal<RmiContextPayload> clientContext = new ThreadLocal<RmiContextPayload>();

    public static Object startInvoke(Object remote, Object method, Object args, Object unicastRef) {
        try {
            if (!ConfTrace.trace_rmi_enabled) {
                return null;
            }

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                return null;
            }

            // The method arrives as Object; anything else returns null, so endInvoke then does
            // nothing.
            if (!(method instanceof Method)) {
                return null;
            }

            return RmiTraceHelper.createHttpcStep(ctx, (Method) method, unicastRef, clientContext);

        } catch (Throwable t) {
            Logger.println("RMI", 10, "beforeInvoke failed", t);
            return null;
        }
    }

    public static void endInvoke(Object context, Object returnValue, Throwable thr) {
        try {
            // endInvoke does not check the enable flag, so a step started before tracing was
            // turned off is still finished.
            if (context instanceof HttpcContext) {
                HttpcContext httpcCtx = (HttpcContext) context;
                RmiTraceHelper.finishHttpcStep(httpcCtx, thr, clientContext);
            }
        } catch (Throwable t) {
            Logger.println("RMI", 10, "afterInvoke failed", t);
        }
    }

    public static RmiContextPayload getClientContext() {
        if (!ConfTrace.trace_rmi_enabled) {
            return null;
        }
        return clientContext.get();
    }

    public static Object startDispatch(Object obj, Object call) {
        try {
            if (!ConfTrace.trace_rmi_enabled) {
                return null;
            }

            if (obj == null) {
                return null;
            }

            String className = obj.getClass().getName();
            // Dispatches to the distributed garbage collector and the registry start no
            // transaction.
            if (className.equals("sun.rmi.transport.DGCImpl") ||
                className.equals("sun.rmi.registry.RegistryImpl")) {
                return null;
            }

            Class<?>[] interfaces = obj.getClass().getInterfaces();
            String serviceName;
            if (interfaces.length > 0) {
                // getInterfaces lists only the interfaces declared directly on the runtime class,
                // so an implementation that declares Calculator first is named "[RMI] Calculator",
                // while one declaring none is named after its own class.
                serviceName = "[RMI] " + interfaces[0].getSimpleName();
            } else {
                serviceName = "[RMI] " + obj.getClass().getSimpleName();
            }

            TraceContext ctx = TxTrace.startTx(
                serviceName,
                "sun/rmi/server/UnicastServerRef",
                "dispatch",
                "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V",
                obj,
                new Object[]{obj, call}
            );

            if (ctx != null) {
                // A payload is found only if the context call was dispatched earlier on this same
                // thread and has not yet been removed.
                RmiContextPayload payload = RmiContextPayload.get();
                if (payload != null) {
                    payload.applyToTraceContext(ctx);
                }
                String threadName = Thread.currentThread().getName();
                // The thread name is passed on because RMI connection handler threads carry the
                // remote host in their names.
                RmiTraceHelper.extractClientIP(threadName, ctx);
            }

            return ctx;

        } catch (Throwable t) {
            Logger.println("RMI", 10, "beforeDispatch failed", t);
            return null;
        }
    }

    public static void endDispatch(Object context, Object returnValue, Throwable thr) {
        try {
            if (!ConfTrace.trace_rmi_enabled) {
                return;
            }

            if (context instanceof TraceContext) {
                TraceContext ctx = (TraceContext) context;
                TxTrace.endTx(ctx, thr);
            }

        } catch (Throwable t) {
            Logger.println("RMI", 10, "afterDispatch failed", t);
        } finally {
            // The payload is cleared in finally, even when tracing is disabled or endTx throws, so
            // a pooled thread does not carry it into its next dispatch.
            RmiContextPayload.remove();
        }
    }

    public static Object startRemoteMethod(Object target, String methodName, String methodDesc, String stringParam) {
        try {
            if (!ConfTrace.trace_rmi_enabled) {
                return null;
            }

            TraceContext existingCtx = TraceContextManager.getLocalContext();
            if (existingCtx == null) {
                return null;
            }

            String targetClassName = target.getClass().getName();
            String fullMethodName = targetClassName + "." + methodName + methodDesc;

            String serviceName = RmiTraceHelper.buildServiceName(target, methodName);

            // Methods with the __WL_ prefix are skipped before any rename, header tracing or step
            // is recorded.
            if (methodName.startsWith("__WL_")) {
                return null;
            }

            // The name is replaced only while it still starts with "[RMI]", the form startDispatch
            // gives it.
            if (existingCtx.service_name != null && existingCtx.service_name.startsWith("[RMI]")) {
                existingCtx.service_name = serviceName;
                existingCtx.service_hash = HashUtil.hash(serviceName);
            }

            if (ConfTrace.trace_rmi_header_enabled) {
                RmiContextPayload payload = RmiContextPayload.get();
                if (payload != null) {
                    RmiTraceHelper.traceRmiHeader(existingCtx, payload);
                }
            }

            // Header tracing above still runs when method steps are disabled.
            if (!ConfTrace.trace_rmi_server_method_enabled) {
                return null;
            }

            int methodHash = HashUtil.hash(fullMethodName);
            // The hash-to-name entry is registered so the step's hash can be resolved back to the
            // full method text.
            DataTextAgent.METHOD.add(methodHash, fullMethodName);

            MethodStepX step = new MethodStepX();
            step.hash = methodHash;
            // Times are elapsed offsets within the transaction; for example, a start of 120 and an
            // end of 175 give an elapsed time of 55 in endRemoteMethod.
            step.start_time = existingCtx.getElapsedTime();

            existingCtx.profile.push(step);

            return step;

        } catch (Throwable t) {
            Logger.println("RMI", 10, "beforeRemoteMethod failed", t);
            return null;
        }
    }

    public static void endRemoteMethod(Object context, Object returnValue, Throwable thr) {
        try {
            if (!ConfTrace.trace_rmi_enabled) {
                return;
            }

            if (context instanceof MethodStepX) {
                MethodStepX step = (MethodStepX) context;
                // The context is looked up again on the current thread, so this hook must run on
                // the thread that pushed the step.
                TraceContext ctx = TraceContextManager.getLocalContext();

                if (ctx != null) {
                    step.elapsed = ctx.getElapsedTime() - step.start_time;

                    if (thr != null) {
                        step.exception = thr.getClass().getName();
                    }

                    // Each pop pairs with the push in startRemoteMethod; if no context is found,
                    // the step stays unpopped.
                    ctx.profile.pop(step);
                }
            }

        } catch (Throwable t) {
            Logger.println("RMI", 10, "endRemoteMethod failed", t);
        }
    }
}
