/*
 * Stamps outgoing monitoring packs with pcode, oid, okind and onode values read from the
 * SecurityMaster and Configure singletons, then hands each pack to TcpRequestMgr through add or
 * addProfile, which both take an integer selector, a flush flag and the pack. Many methods derive
 * that selector from conf.encrypt_level, but the mapping differs by group: levels 1, 2 and
 * anything else map to 0, 1, 2 in some methods, to 1, 2, 2 or to 1, 1, 2 in others. The log-sink,
 * one-way and routing methods compute their own values. Methods also differ in which fields they
 * overwrite, whether they set the time and whether they accept a null pack.
 */
package valvadex.agent.data;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.LogSinkZipPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatStatusPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.logsink.workspace.LogSinkInfo;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;

public class DataPackSender {

	/**
	 * Resolved once at class load; PCODE, OID and ONAME are read from it on every call, so each
	 * pack gets the values current at send time.
	 */
	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	
	/**
	 * OKIND, ONODE and encrypt_level are read on each call as well, so a change to encrypt_level
	 * affects the next send.
	 */
	private static Configure conf = Configure.getInstance();


	/**
	 * Unlike send(CounterPack1), only pcode and apType are stamped, leaving oid, okind and onode
	 * as the caller set them. Levels 1, 2 and others give selectors 0, 1 and 2.
	 */
	public static void sendTest(CounterPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.apType = 1;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/**
	 * Stamps all four fields plus apType 1 and enqueues with flush true. When
	 * debug_param_keepalive_pack_enabled is on, the logged time is read after the add call.
	 */
	public static void send(CounterPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.apType = 1;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}

		if (conf.debug_param_keepalive_pack_enabled) {
			Logger.println("CounterPack1 Send Time :"+ DateUtil.ymdhms(DateUtil.currentTime()));
		}
	}
	
	/**
	 * Same stamping and routing as sendTest: oid, okind and onode are not overwritten.
	 */
	public static void sendSimula(CounterPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.apType = 1;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/**
	 * Stamps all four fields; time is left as the caller set it.
	 */
	public static void send(StatGeneralPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}
	
	/**
	 * Only pcode and oid are stamped; okind and onode keep whatever the pack already holds.
	 */
	public static void send(BsmRecordPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}	

	/**
	 * Enqueued with flush false, whereas the CounterPack1, StatGeneralPack and BsmRecordPack
	 * methods above pass true.
	 */
	public static void send(HitMapPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}
	
	/**
	 * Takes any AbstractPack. Overloads are chosen by the compile-time type, so a hit-map pack
	 * held in an AbstractPack variable reaches send(AbstractPack) and its 1, 1, 2 mapping unless
	 * it is routed here explicitly.
	 */
	public static void sendHitMap(AbstractPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	public static void send(ActiveStackPack1 p, boolean flush) {
		// No null guard, so a null pack throws NullPointerException at this write. The caller's
		// flush value goes to addProfile rather than add.
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, flush, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, flush, p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, flush, p);
			break;
		}
	}

	/**
	 * Sets time only while it is still 0, so a caller-supplied timestamp survives. Returns the
	 * same instance it was given.
	 */
	public static AbstractPack setInfo(AbstractPack p) {
		if (p.time == 0)
			p.time = DateUtil.currentTime();
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		return p;
	}
	
	public static void sendActiveStackZip(List<AbstractPack> packs) {
		// Wraps the given packs in one ZipPack. setRecords must run before doZip, because doZip
		// replaces zp.records with the compressed form of what setRecords stored.
		ZipPack zp = new ZipPack();
		zp.pcode = secuMaster.PCODE;
		zp.oid = secuMaster.OID;
		zp.time = DateUtil.currentTime();
		zp.setRecords(packs);
		zp.status = 1;
		zp.records = CompressUtil.doZip(zp.records);
		// The selector is fixed at 1 whatever encrypt_level is, and flush is false.
		TcpRequestMgr.getInstance().addProfile(1, false, zp);
	}
	
//	Make pack & Send
	public static void sentZip(AbstractPack p){
		// setInfo runs first so that p carries its stamps and a time before it goes into the zip
		// records, and so that zp can copy p's pcode and oid.
		setInfo(p);
		ZipPack zp = new ZipPack();
		zp.pcode = p.pcode;
		zp.oid = p.oid;
		zp.time = DateUtil.currentTime();
		List<AbstractPack> packs = new ArrayList<AbstractPack>();
		packs.add(p);
		zp.setRecords(packs);
		zp.status = 1;
		zp.records = CompressUtil.doZip(zp.records);
		// Goes through add, not addProfile, with a fixed selector 1 and flush true.
		TcpRequestMgr.getInstance().add(1,true,zp);
		
	}

	public static void sent(TextPack p) {
		// Time is always overwritten. Level 1 gives selector 1 and every other level gives 2. No
		// null guard.
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/*
	 * 에러에 대한 ErrorPack
	 */
	public static void send(ErrorSnapPack1 p) {
		// Time is always replaced with the send time, so any earlier timestamp on the pack is
		// lost. A null pack throws NullPointerException.
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}

	}

	public static void send(ProfilePack p) {
		// Time is set only while it is 0, unlike ErrorSnapPack1, and the pack goes through
		// addProfile with flush false.
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		if (p.time == 0)
			p.time = DateUtil.currentTime();

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, false, p);
		    break;
		}
	}

	/**
	 * This overload and the four after it share one shape: return on null, stamp the four fields,
	 * keep the caller's time, then enqueue with flush false using the 0, 1, 2 mapping.
	 */
	public static void send(StatTransactionPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	public static void send(StatSqlPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	public static void send(StatHttpcPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	public static void send(StatErrorPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	public static void send(RealtimeUserPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	public static void send(StatRemoteIpPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}
	/**
	 * Like BsmRecordPack, only pcode and oid are stamped.
	 */
	public static void send(StatStatusPack p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}
	

	/**
	 * Unlike the neighbouring stat overloads, this one enqueues with flush true.
	 */
	public static void send(StatUserAgentPack1 p) {
		if (p == null)
			return;

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/**
	 * Forces id 2 and the current time, overwriting the caller's values, and uses the same 1, 2, 2
	 * mapping as sent(TextPack).
	 */
	public static void sendBoot(ParamPack p) {
		if (p == null)
			return;
		p.id = 2;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/**
	 * Builds its own ParamPack with id 111 and a "shutdown" entry of 1L. Unlike sendBoot, it uses
	 * the 0, 1, 2 mapping.
	 */
	public static void sendShutdownSignal() {
		ParamPack p = new ParamPack();
		p.id = 111;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.time = DateUtil.currentTime();
		p.put("shutdown", 1L);
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/**
	 * Sets id 5 and the time. Levels 1 and 2 both give selector 1 and other levels give 2, with
	 * flush false. No null guard.
	 */
	public static void sendCompVer(ParamPack p) {
		p.id = 5;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
		    break;
		}
	}

	/**
	 * okind and onode, along with their name tags, are written only when the configured value is
	 * nonzero; otherwise the pack keeps its own values. Example: OKIND 0 and ONODE 7 add only
	 * onode 7 and the "onodeName" tag.
	 */
	public static void send(TagCountPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.putTag("oname", secuMaster.ONAME);
		if(conf.OKIND != 0) {
			p.okind = conf.OKIND;	
			p.putTag("okindName", conf.OKIND_NAME);
		}
		if(conf.ONODE != 0) {
			p.onode = conf.ONODE;	
			p.putTag("onodeName", conf.ONODE_NAME);
		}
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}
	/**
	 * Stamps only pcode and oid and adds no tags, with the same selector mapping as
	 * send(TagCountPack).
	 */
	public static void sendCompact(TagCountPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}

	/**
	 * Defaults flush to false.
	 */
	public static void send(AbstractPack p) {send(p, false);}

	/**
	 * Catch-all for packs whose compile-time type is AbstractPack. Levels 1 and 2 map to selector
	 * 1 and other levels to 2.
	 */
	public static void send(AbstractPack p, boolean flush) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, flush, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, flush, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, flush, p);
		    break;
		}

	}

	public static void sendLogSink(LogSinkPack p, boolean flush) {
		// In workspace mode pcode and oid come from LogSinkInfo, and a SYSID of 0 drops the pack
		// without enqueueing it.
		if(SecurityMaster.isWorkspace) {
			if(LogSinkInfo.SYSID == 0) return;
			p.pcode = LogSinkInfo.getPcode();
			p.oid = LogSinkInfo.getOid();		
		}else {
			p.pcode = secuMaster.PCODE;
			p.oid = secuMaster.OID;
		}
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		// The selector is built as bits: 2 when high-secure log sink is on, otherwise 1, plus 0x10
		// in workspace mode. Example: high-secure on in workspace gives 2 | 0x10 = 0x12 (18); off
		// outside workspace gives 1.
		int flag = 0; 
		if (ConfLogSink.logsink_high_secure_enabled) {
			flag |= 2;
		} else {
			flag |= 1;
		}
		if(SecurityMaster.isWorkspace) {
			flag |= 0x10;
		}
		TcpRequestMgr.getInstance().addProfile(flag, flush, p);
	}
	
	public static void sendLogSink(ZipPack p) {
		if(SecurityMaster.isWorkspace) {
			if(LogSinkInfo.SYSID == 0) return;
			p.pcode = LogSinkInfo.getPcode();
			p.oid = LogSinkInfo.getOid();		
		}else {
			p.pcode = secuMaster.PCODE;
			p.oid = secuMaster.OID;
		}
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		// Unlike the LogSinkPack overload, no bit is set when high-secure is off. So outside
		// workspace the selector is 0, and inside it is 0x10 (16). Flush is always false.
		int flag = 0;
		if (ConfLogSink.logsink_high_secure_enabled) {
			flag |= 2;
		} 
		if(SecurityMaster.isWorkspace) {
			flag |= 0x10;
		}
		TcpRequestMgr.getInstance().addProfile(flag, false, p);
	}
	
	public static void sendLogSink(LogSinkZipPack p) {
		if(SecurityMaster.isWorkspace) {
			if(LogSinkInfo.SYSID == 0) return;
			p.pcode = LogSinkInfo.getPcode();
			p.oid = LogSinkInfo.getOid();		
		}else {
			p.pcode = secuMaster.PCODE;
			p.oid = secuMaster.OID;
		}
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;

		// Same flag rule as the ZipPack overload, giving 0, 2, 0x10 or 0x12.
		int flag = 0;
		if (ConfLogSink.logsink_high_secure_enabled) {
			flag |= 2;
		} 
		if(SecurityMaster.isWorkspace) {
			flag |= 0x10;
		}
		TcpRequestMgr.getInstance().addProfile(flag, false, p);
	}


	/**
	 * Uses the 1, 2, 2 mapping with flush true and leaves time as the caller set it.
	 */
	public static void sendResponse(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}
	/**
	 * Sets the same fields and uses the same routing as sendResponse.
	 */
	public static void sendResponseHide(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}
	}	

	public static void send(EventPack p) {
		// Unlike most overloads without an explicit guard, a null pack here is ignored.
		if(p ==null)return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		// The pack is fully stamped before it is logged and queued, so the debug output reflects
		// what is sent.
		p.setUuid();
		
		if (ConfDebug.debug_event_enabled) {
			Logger.info("EVENT", p.toString());
		}

		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
		    break;
		}

	}
	/**
	 * 서버로부터의 응답을 받지 않는 전송.
	 * - 서버는 blocking call ack를 보내 준다. 따라서 agent는 서버에게 이를 요청하지 않고 보내는 전송을 one-way call이라 부른다.
	 * 
	 * @param p
	 * @param flush 이 pack를 담은 thread를 완전히 처리한 다음에 보낸다.
	 */
	public static void sendOneWay(AbstractPack p, boolean flush) {
		// The four fields are filled only when pcode is 0, and then all together. A pack whose
		// pcode is already set keeps its own oid, okind and onode, even if those are 0.
		if(p.pcode ==0 ) {
			p.pcode = secuMaster.PCODE;
			p.oid = secuMaster.OID;
			p.okind = conf.OKIND;
			p.onode = conf.ONODE;
		}
		// Time is always replaced, and selector 4 is used regardless of encrypt_level.
		p.time = DateUtil.currentTime();
		TcpRequestMgr.getInstance().add(4, flush, p);
	}
	
	/**
	 * pcode 별 입력 서브넷별 서버 메타연결로 보내는 기능   
	 * @param p
	 */
	public static void sendToRouter(AbstractPack p) {
		if (p == null)
			return;
		// pcode and oid are defaulted independently, each only when it is 0. okind and onode are
		// never set here.
		if(p.pcode == 0) p.pcode = secuMaster.PCODE;
		if(p.oid == 0) p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		// Selectors 8, 9 and 10 equal 8 plus the 0, 1, 2 codes used elsewhere, for levels 1, 2 and
		// others.
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(8, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(9, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(10, true, p);
			break;
		}

	}
	/**
	 * pcode 별 입력 서브넷별 서버 실제 master 로 보내는 기능   
	 * @param p
	 */
	public static void sendRerouteTarget(AbstractPack p) {
		if (p == null)
			return;
		if(p.pcode == 0) p.pcode = secuMaster.PCODE;
		if(p.oid == 0) p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		// Same defaulting as sendToRouter; here selectors 16, 17 and 18 are 16 plus the 0, 1, 2
		// codes.
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(16, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(17, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(18, true, p);
			break;
		}
		
	}

}
