/*
 * Defines the short type code of each pack. The code is written ahead of a pack's body, and create
 * maps a code read back into the matching empty instance. Each pack class's getPackType returns
 * one of these constants, so a code and its create case must agree for a pack to survive a round
 * trip.
 */
package valvadex.lang.pack;

import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;

/**
 * Type codes of the packs and the factory that turns a code read from the wire back into an empty
 * pack, ready for read(DataInputX).
 */
public class PackEnum {
	/**
	 * These values travel on the wire, so changing one breaks exchange with a peer that still uses
	 * the old value.
	 */
	public static final short PARAM = 1;
	public static final short TEXT = 2;
	public static final short EVENT = 3;
	public static final short COUNTER = 10;
	public static final short HITMAP = 11;
	public static final short ACTIVE_STACK = 12;
	public static final short REALTIME_USER = 13;
	public static final short PROFILE = 20;
	public static final short ERROR_SNAP = 21;
	public static final short STAT_TRANSACTION = 30;
	public static final short STAT_SQL = 31;
	public static final short STAT_HTTPC = 32;
	public static final short STAT_ERROR = 33;
	public static final short STAT_REMOTE_IP = 34;
	public static final short STAT_STATUS = 35;
	public static final short STAT_USER_AGENT = 36;
	public static final short STAT_GENERAL = 37;
	public static final short TAG_COUNT = 40;
	public static final short ZIP = 50;
	public static final short LOGSINK = 60;
	public static final short LOGSINK_ZIP = 61;
	public static final short OPENMX = 70;
	public static final short OPENMX_HELP = 71;
	public static final short BSM_RECORD = 80;
	public static final short AGENT_PROPERTY = 5902;

	/**
	 * Returning AbstractPack lets the caller read the header and body through read. Code 61, for
	 * example, yields a LogSinkZipPack, whose getPackType returns LOGSINK_ZIP again. Each constant
	 * appears once as a case label, and a duplicate label would not compile.
	 */
	public static AbstractPack create(short type) {
		switch (type) {
		case PARAM:
			return new ParamPack();
		case TEXT:
			return new TextPack();
		case EVENT:
			return new EventPack();
		case COUNTER:
			return new CounterPack1();
		case HITMAP:
			return new HitMapPack1();
		case ACTIVE_STACK:
			return new ActiveStackPack1();
		case REALTIME_USER:
			return new RealtimeUserPack1();
		case PROFILE:
			return new ProfilePack();
		case ERROR_SNAP:
			return new ErrorSnapPack1();
		case STAT_TRANSACTION:
			return new StatTransactionPack();
		case STAT_SQL:
			return new StatSqlPack();
		case STAT_HTTPC:
			return new StatHttpcPack();
		case STAT_ERROR:
			return new StatErrorPack();
		case STAT_REMOTE_IP:
			return new StatRemoteIpPack();
		case STAT_STATUS:
			return new StatStatusPack();
		case STAT_USER_AGENT:
			return new StatUserAgentPack1();
		case STAT_GENERAL:
			return new StatGeneralPack();
		case TAG_COUNT:
			return new TagCountPack();
		case ZIP:
			return new ZipPack();
		case LOGSINK:
			return new LogSinkPack();
		case LOGSINK_ZIP:
			return new LogSinkZipPack();
		case OPENMX:
			return new OpenMxPack();
		case OPENMX_HELP:
			return new OpenMxHelpPack();
		case BSM_RECORD:
			return new BsmRecordPack();
		case AGENT_PROPERTY:
			return new AgentPropertyPack();
		default:
			// A code with no case, including one for a pack class added without a case here, fails
			// the read with IllegalArgumentException.
			throw new IllegalArgumentException("unknown pack type " + type);
		}
	}
}
