/*
 * Checks that DataOutputX.writeValue and DataInputX.readValue carry a MapValue holding every value
 * kind, nested lists and maps, and empty containers. The result is compared through toString and
 * the types of the entries.
 */
package valvadex.lang.value;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ValueTest {

	@Test
	public void everyTypeRoundTrips() {
		MapValue m = new MapValue();
		// Non-ASCII text checks the character encoding.
		m.put("text", "héllo");
		m.put("long", new DecimalValue(Long.MIN_VALUE));
		m.put("bool", new BooleanValue(true));
		m.put("null", new NullValue());
		ListValue list = m.newList("list");
		// add chains, and the plain int 300 is expected back as a DecimalValue.
		list.add("a").add(300).add(new BooleanValue(false));
		list.add(new MapValue());
		MapValue inner = new MapValue();
		inner.put("k", new ListValue());
		m.put("inner", inner);

		// A second value follows the map, checking that the reader stops exactly at the end of the
		// map.
		byte[] b = new DataOutputX().writeValue(m).writeValue(new TextValue("end")).toByteArray();
		DataInputX in = new DataInputX(b);
		MapValue r = (MapValue) in.readValue();

		assertEquals(m.toString(), r.toString());
		assertTrue(r.get("long") instanceof DecimalValue);
		assertTrue(r.get("bool") instanceof BooleanValue);
		assertTrue(r.get("null") instanceof NullValue);
		ListValue rl = (ListValue) r.get("list");
		assertTrue(rl.value.get(1) instanceof DecimalValue);
		assertTrue(rl.value.get(3) instanceof MapValue);
		assertTrue(((ListValue) ((MapValue) r.get("inner")).get("k")).isEmpty());
		assertEquals("end", in.readValue().toString());

		StringBuilder keys = new StringBuilder();
		valvadex.util.StringEnumer en = r.keys();
		while (en.hasMoreElements())
			keys.append(en.nextString()).append(',');
		// Keys come back in the order they were put.
		assertEquals("text,long,bool,null,list,inner,", keys.toString());
	}
}
