package valvadex.io;

/**
 * Unchecked failure of a DataInputX/DataOutputX call; the cause is the I/O error, if any.
 */
public class DataIOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Wraps an I/O failure; getCause returns it.
	 */
	public DataIOException(Throwable cause) {
		super(cause);
	}

	/**
	 * For a malformed stream where no I/O error occurred; the cause is null.
	 */
	public DataIOException(String message) {
		super(message);
	}
}
