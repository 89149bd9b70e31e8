package valvadex.notice;

/**
 * Thrown into a request that the agent rejects.
 */
public class REQUEST_REJECT extends Error {
	private static final long serialVersionUID = 1L;

	public REQUEST_REJECT(String message) {
		super(message);
	}
}
