/*
 * Checks the pack wire format as a whole. Every public constant in PackEnum must create a pack of
 * that type. A pack filled with distinct values must pass through DataOutputX.writePack and come
 * back equal through PackEnum.create and read. fill and make set fields by reflection from a
 * running counter so that swapped or dropped fields show up. same compares field by field,
 * allowing for the empty forms the writer uses for null. make leaves lists, maps and byte arrays
 * null, so packs whose content lives there get hand-built records.
 */
package valvadex.lang.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.open.Label;
import valvadex.lang.pack.open.OpenMx;
import valvadex.lang.pack.open.OpenMxHelp;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

public class PackRoundTripTest {
	/**
	 * JUnit builds a new instance for each test, so the counter starts at 1 in each one.
	 */
	private int seq = 1;

	/**
	 * Every type code in PackEnum: the factory gives a pack of that type, and a pack with every
	 * public field set comes back through writePack, the type code and read with the same values.
	 */
	@Test
	public void everyPackReadsBackThroughItsTypeCode() throws Exception {
		int codes = 0;
		for (Field f : PackEnum.class.getFields()) {
			// Every public field of PackEnum is read as a static short type code.
			short type = f.getShort(null);
			AbstractPack p = PackEnum.create(type);
			assertEquals(f.getName(), type, p.getPackType());
			fill(p);
			// profile is a byte array that make leaves null, so it is filled through setProfile
			// with one step.
			if (p instanceof ProfilePack) {
				MessageStep ms = new MessageStep();
				ms.hash = 77;
				ms.desc = "step";
				((ProfilePack) p).setProfile(new Step[] { ms });
			} else if (p instanceof OpenMxPack) {
				OpenMx mx = new OpenMx("app_tx_count_total", 1700000000000L, 12.5);
				mx.addLabel("oname", "agent1");
				((OpenMxPack) p).setRecords(Arrays.asList(mx, new OpenMx("m2", 5L, -1)));
			} else if (p instanceof OpenMxHelpPack) {
				OpenMxHelp h = new OpenMxHelp("app_tx_count_total");
				h.put("help", "Total");
				h.put("type", "counter");
				((OpenMxHelpPack) p).setRecords(Arrays.asList(h));
			} else if (p instanceof AgentPropertyPack) {
				((AgentPropertyPack) p).put("host", "h1");
				((AgentPropertyPack) p).putCtr("ctl", "c1");
			}
			AbstractPack q = roundTrip(p);
			assertSame(p.getClass(), q.getClass());
			same(f.getName(), p, q);
			// Beyond the field comparison, the profile bytes are decoded back into steps to check
			// their content.
			if (q instanceof ProfilePack) {
				Step[] steps = Step.toObjects(((ProfilePack) q).profile);
				assertEquals(1, steps.length);
				assertEquals(77, ((MessageStep) steps[0]).hash);
				assertEquals("step", ((MessageStep) steps[0]).desc);
			} else if (q instanceof AgentPropertyPack) {
				assertEquals("h1", ((AgentPropertyPack) q).get("host"));
				assertEquals("c1", ((AgentPropertyPack) q).getCtr("ctl"));
				// size counts only the put entry even though a putCtr entry is also present.
				assertEquals(1, ((AgentPropertyPack) q).size());
			}
			codes++;
		}
		// This count must match the number of PackEnum constants, so adding a pack type means
		// raising it.
		assertEquals(25, codes);
	}

	/**
	 * A ZipPack (and the log-sink one built on it) carries packs of different types, each read back
	 * by its own type code in order; an unknown type code is refused.
	 */
	@Test
	public void zipPackCarriesPacks() {
		CounterPack1 c = new CounterPack1();
		c.tps = 12.5f;
		c.active_tx_slice = new short[] { 1, 2, 3 };
		TextPack t = new TextPack();
		t.xtype = 13;
		t.hash = -5;
		t.text = "oname";
		List<AbstractPack> in = new ArrayList<AbstractPack>();
		in.add(c);
		in.add(t);
		// LogSinkZipPack is used through the ZipPack type and is expected to round-trip the same
		// way.
		ZipPack[] zips = { new ZipPack(), new LogSinkZipPack() };
		for (ZipPack zp : zips) {
			zp.setRecords(in);
			zp.status = 1;
			ZipPack back = (ZipPack) roundTrip(zp);
			assertEquals(1, back.status);
			List<AbstractPack> out = back.getRecords();
			assertEquals(2, out.size());
			assertEquals(12.5f, ((CounterPack1) out.get(0)).tps, 0);
			assertTrue(Arrays.equals(c.active_tx_slice, ((CounterPack1) out.get(0)).active_tx_slice));
			assertEquals("oname", ((TextPack) out.get(1)).text);
			assertEquals(-5, ((TextPack) out.get(1)).hash);
		}
		try {
			// An unregistered type code is refused with a message instead of returning a pack.
			PackEnum.create((short) 9999);
			throw new AssertionError("unknown type accepted");
		} catch (IllegalArgumentException e) {
			assertNotNull(e.getMessage());
		}
	}

	@Test
	public void openMxTakesLabelsAfterItsVarargsConstructor() {
		OpenMx mx = new OpenMx("m", 5L, 1, new Label("oname", "agent1"));
		mx.addLabel("status", 200);
		// The label list prints in insertion order: first the constructor's label, then the added
		// one.
		assertEquals("[oname=agent1, status=200]", mx.label.toString());
	}

	private static AbstractPack roundTrip(AbstractPack p) {
		// writePack writes the type code first, so reading a short picks the class before read
		// fills the fresh pack.
		DataInputX in = new DataInputX(new DataOutputX().writePack(p).toByteArray());
		AbstractPack q = PackEnum.create(in.readShort());
		assertSame(q, q.read(in));
		return q;
	}

	/** Sets every public field to a distinct value; longs go past the int range. */
	private void fill(Object o) throws Exception {
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			Object v = make(f.getType());
			if (v != null)
				f.set(o, v);
		}
	}

	private Object make(Class<?> c) throws Exception {
		// Each call takes the next counter value, so every field and array element differs. For
		// example, value 3 gives int 3000, long 30000000000 (past the int range) and short -3.
		int n = seq++;
		if (c == int.class)
			return n * 1000;
		if (c == long.class)
			return n * 10000000000L;
		if (c == short.class)
			return (short) -n;
		if (c == byte.class)
			return (byte) n;
		if (c == float.class)
			return n + 0.25f;
		if (c == double.class)
			return n + 0.5;
		if (c == boolean.class)
			return true;
		if (c == String.class)
			return "s" + n;
		if (c == MapValue.class) {
			MapValue m = new MapValue();
			m.put("k" + n, "v" + n);
			return m;
		}
		if (c.isArray()) {
			// Byte arrays and collections are left null, keeping each pack's own default. Other
			// classes need a public no-argument constructor and are filled recursively.
			if (c == byte[].class)
				return null;
			Object a = Array.newInstance(c.getComponentType(), 2);
			for (int i = 0; i < 2; i++)
				Array.set(a, i, make(c.getComponentType()));
			return a;
		}
		if (List.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c))
			return null;
		Object o = c.newInstance();
		fill(o);
		return o;
	}

	/** DataOutputX writes a null text as empty and a null array as length 0. */
	private static void same(String at, Object a, Object b) throws Exception {
		// When the written side is null, the reader is expected to give "" for text, an empty
		// array or list, or otherwise null.
		if (a == null) {
			if (b instanceof String)
				assertEquals(at, "", b);
			else if (b != null && b.getClass().isArray())
				assertEquals(at, 0, Array.getLength(b));
			else if (b instanceof List)
				assertEquals(at, 0, ((List<?>) b).size());
			else
				assertEquals(at, null, b);
		} else if (a instanceof Value) {
			// Value instances are compared through toString.
			assertEquals(at, a.toString(), b.toString());
		} else if (a.getClass().isArray()) {
			assertEquals(at, Array.getLength(a), Array.getLength(b));
			for (int i = 0; i < Array.getLength(a); i++)
				same(at + "[" + i + "]", Array.get(a, i), Array.get(b, i));
		} else if (a instanceof List) {
			assertEquals(at, ((List<?>) a).size(), ((List<?>) b).size());
			for (int i = 0; i < ((List<?>) a).size(); i++)
				same(at + "[" + i + "]", ((List<?>) a).get(i), ((List<?>) b).get(i));
		} else if (a instanceof Number || a instanceof String || a instanceof Boolean || a instanceof Map) {
			assertEquals(at, a, b);
		} else {
			// Other objects are compared public instance field by field, recursing and building a
			// path of field names and indexes for the failure message.
			for (Field f : a.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers()))
					same(at + "." + f.getName(), f.get(a), f.get(b));
			}
		}
	}
}
