/*
 * Carries trace-linking headers as a string map between an RMI client and server. On the client,
 * fromTraceContext fills the map from the caller's context under configured keys, and write sends
 * it as one serialized HashMap. On the server, read rebuilds it, filtered on Java 9 and later, and
 * applyToTraceContext copies the non-empty values into the server context. A per-thread holder
 * hands the decoded payload from the dispatcher to later tracing hooks on the same thread, and
 * callers must remove it when the dispatch ends.
 */
package valvadex.agent.instrumentation.rmi.trace;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.util.SystemUtil;

/**
 * Context payload for RMI transaction linking.
 * The header map is written with Java standard serialization.
 */
public class RmiContextPayload implements Serializable {
    private static final long serialVersionUID = 2L;


    /**
     * Set by the context dispatcher after a successful read and cleared by RmiTrace.endDispatch; a
     * value not removed on a pooled thread would be seen by that thread's next dispatch.
     */
    private static final ThreadLocal<RmiContextPayload> payloadHolder = new ThreadLocal<RmiContextPayload>();

    private final Map<String, String> headers;

    public RmiContextPayload() {
        // A capacity of 8 with load factor 1.0 holds eight entries before resizing, more than the
        // four keys fromTraceContext can add.
        this.headers = new HashMap<String, String>(8, 1.0f);
    }

    public RmiContextPayload(Map<String, String> headers) {
        // The given map is copied, so later changes to it do not reach this payload; null yields
        // an empty map.
        this.headers = headers != null ? new HashMap<String, String>(headers) : new HashMap<String, String>();
    }

    public static RmiContextPayload fromTraceContext(TraceContext ctx, long stepId) {
        if (ctx == null) {
            return null;
        }

        RmiContextPayload payload = new RmiContextPayload();


        // The POID comes from a static TraceContext call, not from ctx, and is added whenever it
        // is non-null, without any flag check.
        String poid = TraceContext.transferPOID();
        if (poid != null) {
            payload.put(ConfMTrace._trace_mtrace_poid_key, poid);
        }

        if (ConfMTrace.stat_mtrace_enabled) {
            String spec = ctx.transferSPEC_URL1();
            if (spec != null) {
                payload.put(ConfMTrace._trace_mtrace_spec_key1, spec);
            }
        }

        // The caller transaction value is sent only when its flag is on and the context has a
        // nonzero mtid.
        if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
            String mst = ctx.transferMTID_CALLERTX(stepId);
            if (mst != null) {
                payload.put(ConfMTrace._trace_mtrace_caller_key, mst);
            }
        }

        if (ConfMTrace.mtrace_traceparent_enabled) {
            String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
            if (traceparent != null) {
                payload.put(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
            }
        }

        return payload;
    }

    public void applyToTraceContext(TraceContext ctx) {
        // An empty map copies nothing, so a payload with no headers leaves the server context
        // untouched.
        if (ctx == null || headers == null || headers.isEmpty()) {
            return;
        }


        String poid = headers.get(ConfMTrace._trace_mtrace_poid_key);
        // Empty strings are skipped just like missing keys, for each of the four headers below.
        if (poid != null && poid.length() > 0) {
            ctx.setCallerPOID(poid);
        }

        String mst = headers.get(ConfMTrace._trace_mtrace_caller_key);
        if (mst != null && mst.length() > 0) {
            ctx.setTransferMTID_CALLERTX(mst);
        }


        String spec = headers.get(ConfMTrace._trace_mtrace_spec_key1);
        if (spec != null && spec.length() > 0) {
            ctx.setTransferSPEC_URL1(spec);
        }

        String traceparent = headers.get(ConfMTrace._trace_mtrace_traceparent_key);
        if (traceparent != null && traceparent.length() > 0) {
            ctx.mcallerTraceparentValue = traceparent;
        }

    }

    public static void set(RmiContextPayload payload) {
        payloadHolder.set(payload);
    }

    public static RmiContextPayload get() {
        return payloadHolder.get();
    }

    public static void remove() {
        payloadHolder.remove();
    }


    /**
     * A null key or value is silently dropped, so put never stores nulls.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            headers.put(key, value);
        }
    }


    public String get(String key) {
        return headers.get(key);
    }


    /**
     * Returns the internal map's live key set, unlike getHeaders, which returns a copy.
     */
    public Set<String> keys() {
        return headers.keySet();
    }


    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }


    public void write(ObjectOutput out) throws IOException {
        try {
            // The HashMap itself is written, not this object, so read expects a Map at the top of
            // the stream.
            out.writeObject(headers);
        } catch (IOException e) {
            Logger.println("RMI", 30, "RmiContextPayload serialization failed", e);
            throw e;
        }
    }


    @SuppressWarnings("unchecked")
    public static RmiContextPayload read(ObjectInput in) throws IOException {
        try {
            // Admits only what write sends: one HashMap (with the entry array it checks while
            // reading) at the top. Strings are not passed to filters, so a map of strings reads
            // as before. The filter type exists from Java 9 on.
            if (SystemUtil.IS_JAVA_OVER9() && in instanceof ObjectInputStream) {
                ((ObjectInputStream) in).setObjectInputFilter(new ObjectInputFilter() {
                    public Status checkInput(FilterInfo info) {
                        Class<?> c = info.serialClass();
                        // A null serialClass is a check on array lengths, references or depth
                        // rather than on a class; it is left undecided so other limits still
                        // apply.
                        if (c == null) {
                            return Status.UNDECIDED;
                        }
                        // A rejected class makes readObject throw InvalidClassException, an
                        // IOException that is not caught below and reaches the caller, which is
                        // the dispatcher's catch.
                        return info.depth() == 1 && (c == HashMap.class || c == Map.Entry[].class) ? Status.ALLOWED : Status.REJECTED;
                    }
                });
            }
            Object obj = in.readObject();
            if (obj instanceof Map) {
                // The element types are not checked by this cast, and the constructor copies the
                // entries as they are.
                Map<String, String> map = (Map<String, String>) obj;
                return new RmiContextPayload(map);
            }
            // A non-Map object, including null, yields a null payload.
            return null;
        } catch (ClassCastException e) {
            Logger.println("RMI", 30, "RmiContextPayload deserialization failed (ClassCastException)", e);
            return null;
        } catch (ClassNotFoundException e) {
            Logger.println("RMI", 30, "RmiContextPayload deserialization failed (ClassNotFoundException)", e);
            return null;
        }
    }


    @Override
    public String toString() {
        return "RmiContextPayload{headers=" + headers + "}";
    }
}
