package valvadex.logsink.workspace;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.WsSysConf;
import valvadex.agent.net.GetSysIdWithNewTCP;
import valvadex.lang.WsKey;

/**
 * Resolves the system id for the applog platform once and caches it in statics along with the
 * pcode derived from it. isInitialized checks the local WsSysConf store first, then falls back to
 * a TCP request. getPcode returns 0 until isInitialized has succeeded.
 */
public class LogSinkInfo {

	public static final short PLATFORM_APPLOG = 701;
	/**
	 * Zero means unresolved, and any positive value is the cached id.
	 */
	public static short SYSID = 0;

	public static String PROPERTY_KEY_PREFIX = "property701@";

	public static int getOid() {
		SecurityMaster secu = SecurityMaster.getInstance();
		return secu.OID;
	}

	public static long getPcode() {
		return pcode;
	}

	private static long pcode;

	public static boolean isInitialized() {
		// Once resolved, later calls return immediately and skip the lookup and the pcode rebuild.
		if (SYSID > 0)
			return true;

		if (!SecurityMaster.isWorkspace)
			return false;

		SecurityMaster secu = SecurityMaster.getInstance();
		if (secu.OID == 0)
			return false;

		short sysid;
		sysid = WsSysConf.read(PLATFORM_APPLOG);
		if (sysid > 0) {
			SYSID = sysid;
		} else {
			// A zero or negative id and any thrown error both return false, leaving SYSID at 0 so
			// the next call tries again.
			try {
				sysid = GetSysIdWithNewTCP.requestForSysId(secu.WSID, PLATFORM_APPLOG, secu.OID);
				if (sysid <= 0)
					return false;
				WsSysConf.reset(PLATFORM_APPLOG, sysid);
				SYSID = sysid;
			} catch (Throwable e) {
				Logger.println(e.getMessage());
				return false;
			}

		}

		updatePcode(secu);

		return true;

	}

	private static void updatePcode(SecurityMaster secu) {
		// The pcode combines workspace id, platform code and SYSID, so SYSID must be set first.
		pcode = new WsKey(secu.WSID, PLATFORM_APPLOG, SYSID).toLongPcode();

		Logger.green("LogSink PCODE=" + WsKey.toString(pcode));
	}

}
