/*
 * Serves a hidden RMI object that receives trace context before ordinary calls. interceptTarget
 * swaps the looked-up Target for a fresh one backed by this dispatcher when the endpoint's string
 * form equals the context ObjID string. dispatch then reads the operation number and, for the
 * payload operation, stores the decoded payload in a thread-local. Every operation gets an empty
 * normal return. Failures are logged: interception falls back to the original target, and dispatch
 * falls back to an exceptional return.
 */
package valvadex.agent.instrumentation.rmi.trace;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.Remote;
import java.rmi.server.RemoteCall;

import sun.rmi.server.Dispatcher;
import sun.rmi.transport.Target;

import valvadex.agent.Logger;

public class RmiContextDispatcher implements Dispatcher {
    public static class NoopRemote implements Remote {
    }

    private static final NoopRemote NOOP_REMOTE = new NoopRemote();

    /**
     * A new Target is built on every interception; if the internal constructor throws, null is
     * returned, and interceptTarget passes that null on to its caller.
     */
    public static Target createContextTarget() {
        try {
            return new Target(
                NOOP_REMOTE,
                new RmiContextDispatcher(),
                null,
                RmiConstants.CONTEXT_OBJ_ID,
                false
            );
        } catch (Throwable t) {
            Logger.println("RMI-SERVER", "Failed to create context target: " + t);
            return null;
        }
    }

    /**
     * Returns the context dispatcher target when the endpoint is the context ObjID,
     * otherwise the original target.
     */
    public static Target interceptTarget(Object objectEndpoint, Target original) {
        try {
            if (objectEndpoint == null) {
                return original;
            }

            // The endpoint arrives as Object, so it is matched by its toString text; only an exact
            // match with CONTEXT_OBJ_ID_STRING is redirected.
            String objIdStr = objectEndpoint.toString();
            if (objIdStr == null) {
                return original;
            }

            if (!isContextObjId(objIdStr)) {
                return original;
            }

            return createContextTarget();
        } catch (Throwable t) {
            Logger.println("RMI", 0, "RmiContextDispatcher registration failed", t);
            return original;
        }
    }


    private static boolean isContextObjId(String objIdStr) {
        return RmiConstants.CONTEXT_OBJ_ID_STRING.equals(objIdStr);
    }

    @Override
    public void dispatch(Remote obj, RemoteCall call) throws IOException {
        try {
            ObjectInput in = call.getInputStream();
            // The op int is followed by a long in the call header; the client writes -1 or -2
            // there, and it is read and discarded so the stream sits at the payload for op -2.
            int op = in.readInt();
            in.readLong();

            if (op == RmiConstants.OP_CONTEXT_CHECK) {
                // Input is released before the result stream is opened, and getResultStream(true)
                // marks a normal return, so the client's executeCall completes without an
                // exception.
                call.releaseInputStream();
                call.getResultStream(true);
                call.releaseOutputStream();

            } else if (op == RmiConstants.OP_CONTEXT_PAYLOAD) {
                // read returns null when the object is not a Map or its class cannot be resolved;
                // the thread-local is then left unchanged.
                RmiContextPayload payload = RmiContextPayload.read(in);
                if (payload != null) {
                    RmiContextPayload.set(payload);
                }

                call.releaseInputStream();
                call.getResultStream(true);
                call.releaseOutputStream();

            } else {
                // Unknown operations also get a normal, empty return rather than an error.
                call.releaseInputStream();
                call.getResultStream(true);
                call.releaseOutputStream();
            }

        } catch (Throwable t) {
            Logger.println("RMI", 30, "RmiContextDispatcher.dispatch failed", t);
            try {
                call.releaseInputStream();
                // getResultStream(false) signals an exceptional return to the client; an
                // IOException during this cleanup is swallowed so dispatch itself does not throw
                // it.
                call.getResultStream(false);
                call.releaseOutputStream();
            } catch (IOException ignored) {
            }
        }
    }
}
