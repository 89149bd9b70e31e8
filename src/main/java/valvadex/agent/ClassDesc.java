package valvadex.agent;

/**
 * Header of the class being transformed, filled once per transform before any visitor runs.
 */
public class ClassDesc {
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	/**
	 * Null unless the class is being redefined or retransformed.
	 */
	public Class classBeingRedefined;
}
