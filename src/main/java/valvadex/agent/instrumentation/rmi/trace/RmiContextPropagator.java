/*
 * Sends the current trace context to the server over the same reusable connection before a client
 * call, as an extra RMI call addressed to the context ObjID. The first time a connection is seen,
 * a check call (op -1) learns whether the server answers that ObjID. The result is cached per
 * connection, so later calls skip the check and send only the payload (op -2). Any failure is
 * logged, and the caller's real call proceeds anyway.
 */
package valvadex.agent.instrumentation.rmi.trace;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.server.ObjID;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.TransportConstants;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class RmiContextPropagator {


    /**
     * TRUE marks a server that answered the check and FALSE one that did not. Weak keys let
     * dropped connections fall out, and the synchronized wrapper allows concurrent client threads
     * to share the map.
     */
    private static final Map<Connection, Boolean> KNOWN_CONNECTIONS =
        Collections.synchronizedMap(new WeakHashMap<Connection, Boolean>());

    private static final ObjID ACTIVATOR_ID = new ObjID(ObjID.ACTIVATOR_ID);
    private static final ObjID DGC_ID = new ObjID(ObjID.DGC_ID);
    private static final ObjID REGISTRY_ID = new ObjID(ObjID.REGISTRY_ID);

    public static boolean isRmiInternalObject(ObjID id) {
        return ACTIVATOR_ID.equals(id) ||
               DGC_ID.equals(id) ||
               REGISTRY_ID.equals(id);
    }

    /**
     * isReusable is called reflectively on the concrete connection class; if the lookup or call
     * fails, the connection is treated as reusable.
     */
    private static boolean isReusable(Connection conn) {
        try {
            java.lang.reflect.Method isReusableMethod = conn.getClass().getMethod("isReusable");
            return (Boolean) isReusableMethod.invoke(conn);
        } catch (Throwable t) {
            Logger.println("RMI", 10, "Failed to check isReusable", t);
            return true;
        }
    }

    public static void propagateContext(Connection conn) {
        try {
            if (!ConfTrace.trace_rmi_enabled) {
                return;
            }

            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null) {
                return;
            }

            if (ctx.active_httpc_hash == 0) {
                return;
            }

            // A connection not reported reusable is neither checked nor cached.
            if (!isReusable(conn)) {
                return;
            }

            // A cached answer skips the check call: FALSE stops here, and TRUE goes straight to
            // sending the payload.
            Boolean cachedResult = KNOWN_CONNECTIONS.get(conn);
            if (cachedResult != null) {
                if (!cachedResult) {
                    return;
                }

                RmiContextPayload payload = RmiTrace.getClientContext();
                if (payload == null) {
                    return;
                }

                sendContextPayload(conn, payload);
                return;
            }

            boolean contextAvailable = sendContextCheck(conn);

            if (!contextAvailable) {
                KNOWN_CONNECTIONS.put(conn, Boolean.FALSE);
                return;
            }

            KNOWN_CONNECTIONS.put(conn, Boolean.TRUE);

            RmiContextPayload payload = RmiTrace.getClientContext();
            if (payload == null) {
                return;
            }

            sendContextPayload(conn, payload);

        } catch (Throwable t) {
            Logger.println("RMI", 30, "Context propagation failed", t);
        }
    }

    private static boolean sendContextCheck(Connection conn) {
        StreamRemoteCall call = null;
        try {
            call = new StreamRemoteCall(conn);

            // The Call byte goes on the raw connection stream before the call's object stream,
            // followed by the ObjID, the op and a long, which is the layout the dispatcher reads
            // back.
            conn.getOutputStream().write(TransportConstants.Call);

            ObjectOutput out = call.getOutputStream();
            RmiConstants.CONTEXT_OBJ_ID.write(out);
            out.writeInt(RmiConstants.OP_CONTEXT_CHECK);
            // The -1 fills the long slot of the header, and the dispatcher reads and ignores it.
            out.writeLong(-1);

            call.executeCall();
            return true;

        } catch (Exception e) {
            // Both paths return false, so any failure, including NoSuchObjectException from a
            // server without the context object, caches the connection as FALSE.
            if (call != null) {
                Exception serverEx = call.getServerException();
                if (serverEx instanceof java.rmi.NoSuchObjectException) {
                    return false;
                }
            }
            return false;
        } finally {
            if (call != null) {
                try {
                    // done() runs in every case to finish the extra call on the connection; its
                    // IOException is ignored.
                    call.done();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean sendContextPayload(Connection conn, RmiContextPayload payload) {
        StreamRemoteCall call = null;
        try {
            call = new StreamRemoteCall(conn);

            conn.getOutputStream().write(TransportConstants.Call);

            ObjectOutput out = call.getOutputStream();
            RmiConstants.CONTEXT_OBJ_ID.write(out);
            out.writeInt(RmiConstants.OP_CONTEXT_PAYLOAD);
            out.writeLong(-2);

            // The payload map follows the header in the same call stream, where the dispatcher's
            // read picks it up.
            payload.write(out);

            call.executeCall();
            return true;

        } catch (Exception e) {
            Logger.println("RMI", 30, "Context payload propagation failed", e);
            return false;
        } finally {
            if (call != null) {
                try {
                    call.done();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
