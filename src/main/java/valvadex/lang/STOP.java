package valvadex.lang;

/**
 * Thrown to abandon the transformation of a class; the transformer then leaves the class as it was.
 */
public class STOP extends RuntimeException {
	/**
	 * Carries no message or cause; only its type signals the abandon.
	 */
	private static final long serialVersionUID = 1L;
}
