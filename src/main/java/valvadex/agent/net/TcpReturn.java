package valvadex.agent.net;

/**
 * One frame read from the collector: its code (the flag that says how data is protected), the
 * transfer key it carries and its body. TcpSession's shared empty instance has no data.
 */
public class TcpReturn {
	/**
	 * readLoop uses only the low two bits to decode data.
	 */
	public byte code;
	public int transfer_key;
	public byte[] data;
}
