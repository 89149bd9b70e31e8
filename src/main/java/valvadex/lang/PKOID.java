package valvadex.lang;

/**
 * A caller agent's project code, object kind and object id.
 */
public class PKOID {
	public long pcode;
	public int okind;
	public int oid;

	/**
	 * Stores the three values as given, with no range checks.
	 */
	public PKOID(long pcode, int okind, int oid) {
		this.pcode = pcode;
		this.okind = okind;
		this.oid = oid;
	}
}
