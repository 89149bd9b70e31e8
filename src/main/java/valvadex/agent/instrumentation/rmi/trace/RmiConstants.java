/*
 * Shared identifiers for the RMI context channel: an object ID that client and server both build
 * from the same fixed string, its string form for comparison, and two negative operation codes.
 */
package valvadex.agent.instrumentation.rmi.trace;

import java.rmi.server.ObjID;

public final class RmiConstants {

    public static final ObjID CONTEXT_OBJ_ID = new ObjID("valvadex.rmi".hashCode());

    public static final String CONTEXT_OBJ_ID_STRING = CONTEXT_OBJ_ID.toString();

    public static final int OP_CONTEXT_CHECK = -1;

    public static final int OP_CONTEXT_PAYLOAD = -2;

    private RmiConstants() {
        throw new AssertionError("RmiConstants is a utility class and should not be instantiated");
    }
}
