package valvadex.agent;

/**
 * Shared placeholder objects.
 */
public class Ref {

	/** Set as the thread of a reset context so a late reader never sees the finished thread. */
	public static final Thread dummy = new Thread("valvadex-dummy");
}
