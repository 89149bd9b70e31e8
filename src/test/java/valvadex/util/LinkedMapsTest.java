/*
 * Checks the insertion-ordered maps: size limits that evict the oldest key, updates that keep
 * their place, snapshot enumeration, putAll order, intern through an overridden create, and
 * per-key accumulation in IntLongLinkedMap.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class LinkedMapsTest {

	@Test
	public void stringKeyMapKeepsOrderAndDropsOldestOverMax() {
		StringKeyLinkedMap<String> m = new StringKeyLinkedMap<String>().setMax(3);
		m.put("c", "1");
		m.put("a", "2");
		m.put("b", "3");
		// put returns the value it replaced.
		assertEquals("2", m.put("a", "4")); // an update keeps its place
		m.put("d", "5");
		// Trace: c,a,b are in, updating a leaves c,a,b, and adding d over the maximum of 3 drops
		// the oldest, c.
		assertArrayEquals(new String[] { "a", "b", "d" }, m.keyArray());
		assertNull(m.get("c"));

		StringEnumer en = m.keys();
		m.remove("b"); // the enumeration reads a snapshot
		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements())
			sb.append(en.nextString());
		// b is still read even though it was removed after the enumeration was made.
		assertEquals("abd", sb.toString());

		StringKeyLinkedMap<String> all = new StringKeyLinkedMap<String>();
		all.put("z", "0");
		all.putAll(m);
		// m holds a,d after b's removal, and putAll appends them in that order after z.
		assertArrayEquals(new String[] { "z", "a", "d" }, all.keyArray());
	}

	@Test
	public void intKeyMapInternsAndLimits() {
		// create is overridden so that intern builds a list on a key's first use and returns that
		// same list afterwards; 1 ends up with both x and y.
		IntKeyLinkedMap<List<String>> m = new IntKeyLinkedMap<List<String>>() {
			protected List<String> create(int key) {
				return new ArrayList<String>();
			}
		}.setMax(2);
		m.intern(1).add("x");
		m.intern(1).add("y");
		assertEquals(2, m.get(1).size());
		m.put(2, null);
		m.intern(3);
		// With a maximum of 2, putting 2 and interning 3 evicts 1, the oldest.
		assertNull(m.get(1));
		assertEquals(2, m.size());
		// Without an overridden create, intern gives null.
		assertNull(new IntKeyLinkedMap<String>().intern(5));

		LongIntLinkedMap li = new LongIntLinkedMap().setMax(2);
		assertEquals(0, li.get(7L));
		li.put(7L, -1);
		li.put(8L, 1);
		li.put(9L, 1);
		// 7 was evicted when 9 came in, so it reads as 0, the same as a missing key.
		assertEquals(0, li.get(7L));
		assertEquals(1, li.get(9L));

		LinkedMap<String, Integer> lm = new LinkedMap<String, Integer>().setMax(1);
		lm.put("a", 1);
		lm.put("b", 2);
		assertEquals("[b]", lm.keySet().toString());
	}

	@Test
	public void intLongMapAccumulatesInOrder() {
		IntLongLinkedMap m = new IntLongLinkedMap();
		// add sums into the existing value, so 599 ends at 1+3=4 and stays ahead of 418.
		m.add(599, 1);
		m.add(418, 2);
		m.add(599, 3);
		Enumeration<IntLongLinkedMap.IntLongLinkedEntry> en = m.entries();
		IntLongLinkedMap.IntLongLinkedEntry e = en.nextElement();
		assertEquals(599, e.getKey());
		assertEquals(4L, e.getValue());
		assertEquals(418, en.nextElement().getKey());

		IntKeyMap<String> im = new IntKeyMap<String>();
		String v = "stack";
		im.put(3, v);
		// The entry hands back the very object that was put.
		assertSame(v, ((IntKeyMap.IntKeyEntry) im.entries().nextElement()).getValue());
		im.remove(3);
		assertEquals(0, im.size());
	}
}
