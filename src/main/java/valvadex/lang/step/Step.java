package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A profile step. DataOutputX.writeStep writes the type code, then the step's fields (this base part
 * first); DataInputX.readStep creates the step by type code and reads them back. parent and index place
 * the step in the profile tree (parent -1 is the root).
 */
public abstract class Step {
	/**
	 * These codes go on the wire ahead of each step and select the class in create, so existing
	 * numbers must stay fixed.
	 */
	public static final byte METHOD = 1;
	public static final byte SQL = 2;
	public static final byte HTTPC = 3;
	public static final byte MESSAGE = 4;
	public static final byte MESSAGE_X = 5;
	public static final byte SOCKET = 6;
	public static final byte SECURE_MSG = 7;

	/**
	 * A value of -1 marks a root step, so a new step is a root until parent is set.
	 */
	public int parent = -1;
	public int index;
	public int start_time;

	public abstract byte getStepType();

	public void write(DataOutputX out) {
		out.writeDecimal(parent);
		out.writeDecimal(index);
		out.writeDecimal(start_time);
	}

	public Step read(DataInputX in) {
		this.parent = (int) in.readDecimal();
		this.index = (int) in.readDecimal();
		this.start_time = (int) in.readDecimal();
		return this;
	}

	public static Step create(byte type) {
		switch (type) {
		case METHOD:
			return new MethodStepX();
		case SQL:
			return new SqlStepX();
		case HTTPC:
			return new HttpcStepX();
		case MESSAGE:
			return new MessageStep();
		case MESSAGE_X:
			return new MessageStepX();
		case SOCKET:
			return new SocketStep();
		case SECURE_MSG:
			return new SecureMsgStep();
		default:
			// An unknown code stops decoding, because a step's length is not on the wire and its
			// bytes cannot be skipped.
			throw new IllegalArgumentException("unknown step type " + type);
		}
	}

	/**
	 * The profile block of a ProfilePack: step count, then each step with its type code.
	 */
	public static byte[] toBytes(Step[] steps) {
		DataOutputX out = new DataOutputX();
		out.writeDecimal(steps.length);
		for (int i = 0; i < steps.length; i++) {
			out.writeStep(steps[i]);
		}
		return out.toByteArray();
	}

	public static Step[] toObjects(byte[] b) {
		DataInputX in = new DataInputX(b);
		Step[] steps = new Step[(int) in.readDecimal()];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = in.readStep();
		}
		return steps;
	}
}
