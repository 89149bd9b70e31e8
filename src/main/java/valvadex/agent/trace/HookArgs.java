package valvadex.agent.trace;

/**
 * The hooked call as seen by helpers and plugins: where it was woven, its target and arguments,
 * and the return value once known.
 */
public class HookArgs {

	public String className;
	public String methodName;
	public String methodDesc;
	public Object _this;
	public Object[] args;
	/**
	 * null until it is set after the call returns; the constructor never sets it.
	 */
	public Object returnValue;

	public HookArgs(String className, String methodName, String methodDesc, Object _this, Object[] args) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this._this = _this;
		this.args = args;
	}
}
