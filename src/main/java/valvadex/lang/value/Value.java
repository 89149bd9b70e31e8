package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value. DataOutputX.writeValue writes the type code, then the value's fields;
 * DataInputX.readValue creates the value by type code and reads its fields.
 */
public abstract class Value {
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 1;
	public static final byte DECIMAL = 2;
	public static final byte TEXT = 3;
	public static final byte LIST = 4;
	public static final byte MAP = 5;

	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	public abstract Value read(DataInputX in);

	public static Value create(byte type) {
		switch (type) {
		case NULL:
			return new NullValue();
		case BOOLEAN:
			return new BooleanValue();
		case DECIMAL:
			return new DecimalValue();
		case TEXT:
			return new TextValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		default:
			throw new IllegalArgumentException("unknown value type " + type);
		}
	}
}
