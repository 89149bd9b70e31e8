package valvadex.util;

import java.util.LinkedHashMap;

/**
 * Insertion-ordered long-key map, used as a one-thread listing.
 */
public class LongKeyLinkedMap<V> extends LinkedHashMap<Long, V> {
}
