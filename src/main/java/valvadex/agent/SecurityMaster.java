/*
 * Holds the agent's process-wide identity: a project code (PCODE) and cypher derived from the
 * configured access key, and an object id and name derived from the IP, the port or pid, and the
 * configuration. init applies the current key and registers a configuration observer, so a changed
 * access key rebuilds PCODE, SECURE_KEY and cypher. For workspace keys, PCODE is composed from the
 * workspace id, PROD_ID and SYS_ID, with SYS_ID read from or saved through WsSysConf. The results
 * are published into Configure's static PCODE and OID fields and into valvadex system properties.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.WsKey;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.slog.SLog;
import valvadex.util.AnsiPrint;
import valvadex.util.BitUtil;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {

    public long PCODE;
    public int OID;

    public String ONAME;
    public int IP;
    public int MAC_HASH;

    public byte[] SECURE_KEY;
    public Cypher cypher;

    private static SecurityMaster instance = new SecurityMaster();

    public static final SecurityMaster getInstance() {
        return instance;
    }

    /**
     * The key last applied; update compares against it so an unchanged key does not rebuild the
     * cipher.
     */
    String lastAccessKey = null;

    public void init() {
        update();
        ConfObserver.add("SecurityMaster", new Runnable() {
            public void run() {
                update();
            }
        });
    }

    private void update() {
        Configure conf = Configure.getInstance();
        String thisAccessKey = conf.accessKey;
        // An empty key leaves the previous identity and cypher in place.
        if (StringUtil.isEmpty(thisAccessKey))
            return;

        // The cipher is rebuilt on first use, while cypher is still null, or when the key has
        // changed.
        if (cypher == null || thisAccessKey.equals(lastAccessKey) == false) {
            lastAccessKey = thisAccessKey;
            update(thisAccessKey);
        }
    }

    public void update(String thisAccessKey) {
        // Errors from parsing the key are logged and not rethrown.
        try {
            resetLicense(thisAccessKey);
        } catch (Exception e) {
            Logger.println(AnsiPrint.red("ValvaDex AccessKey Error :" + e.getMessage()));
        }
    }

    public int WSID = 0;
    public short SYS_ID = 0;
    public short PROD_ID = 101;

    private void resetLicense(String lic) {
        License.Key key = License.getKey(lic);
        // A positive high part of the key's pcode marks a workspace key, and that value becomes
        // WSID.
        int wsid = BitUtil.getHigh(key.pcode);
        if (wsid > 0) {
            isWorkspace = true;
            // A SYS_ID saved in sysid.conf for PROD_ID replaces the current value only when it is
            // positive; otherwise the current SYS_ID, initially 0, is kept.
            short sysid = WsSysConf.read(PROD_ID);
            if (sysid > 0) {
                SYS_ID = sysid;
            }
            WSID = wsid;
            // The product and system ids are nested inside the workspace id to form PCODE.
            PCODE = BitUtil.composite(wsid, BitUtil.composite(PROD_ID, SYS_ID));
        } else {
            isWorkspace = false;
            PCODE = key.pcode;
        }
        Configure.PCODE = PCODE;
        Logger.green("PCODE=" + WsKey.toString(PCODE));

        SECURE_KEY = key.security_key;
        cypher = new Cypher(SECURE_KEY, 0);
    }

    public long resetWsid(short sysid) {
        // A non-positive sysid is not saved, but it is still applied to SYS_ID and to the
        // recomposed PCODE, which uses the WSID set by resetLicense.
        if (sysid > 0)
            WsSysConf.reset(PROD_ID, sysid);
        SYS_ID = sysid;
        PCODE = BitUtil.composite(WSID, (BitUtil.composite(PROD_ID, SYS_ID)));
        Configure.PCODE = PCODE;
        Logger.green("PCODE=" + WsKey.toString(PCODE));
        return PCODE;
    }

    public static boolean isWorkspace = false;

    private long lastOid = 0L;

    public void decideAgentOnameOid(String myIp, int mac) {

        System.setProperty("valvadex.ip", myIp);

        // An address containing a colon is hashed into IP rather than converted from its bytes.
        if (myIp != null && myIp.indexOf(":") >= 0) {
            this.IP = HashUtil.hash(myIp);
        } else {
            IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
        }

        MAC_HASH = mac;

        // An explicit valvadex.oname overrides the generated name and skips the valvadex.pid and
        // valvadex.oname properties set below.
        String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
        if (StringUtil.isNotEmpty(oname)) {
            OID = OidUtil.mkOid(oname);
            ONAME = oname;
            Configure.OID = OID;
            System.setProperty("valvadex.oid", Integer.toString(OID));
            Logger.setProcName(oname);
            Logger.println(AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME + " IP: " + IPUtil.toString(IP)) + " PID: "
                    + SysJMX.getProcessPID());
            return;
        }

        Configure conf = Configure.getInstance();
        OidUtil ou = new OidUtil();
        ou.setIp(IPUtil.toString(IP));
        int service_port = CastUtil.cint(System.getProperty("valvadex.port"));
        ou.setPort(service_port);
        ou.setPid(SysJMX.getProcessPID());
        System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
        ou.setHostName(SysJMX.getHostName());
        ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type", "AP")));
        ou.setCmd(System.getProperty("sun.java.command"));
        ou.setAttr("okind", conf.OKIND_NAME);

        // The default name pattern is chosen by mode. Micro mode uses okind. Otherwise the port is
        // included when valvadex.port is positive, or the pid when it is not. valvadex.name still
        // overrides any default.
        String defName;
        if (conf.VALVADEX_MICRO_ENABLED) {
            defName = conf.getValue("valvadex.name.default", "{okind}-{ip2}-{ip3}");
        } else if (service_port > 0) {
            defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{port}");
        } else {
            defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{pid}");
        }

        // The valvadex.name setting, or the default pattern, is passed to mkOname together with
        // the values set above, and OID is derived from the resulting name.
        oname = ou.mkOname(conf.getValue("valvadex.name", defName));

        OID = OidUtil.mkOid(oname);
        ONAME = oname;
        Configure.OID = OID;
        Logger.setProcName(oname);
        System.setProperty("valvadex.oid", Integer.toString(OID));
        // Writing valvadex.oname means any later call takes the explicit-name branch above and
        // keeps this name.
        System.setProperty("valvadex.oname", ONAME);
        // The identity is logged only when OID differs from the one last logged, so repeated calls
        // with the same result stay quiet.
        if (lastOid != OID) {
            lastOid = OID;
            Logger.println(
                    SLog.n("oid", OID)
                            .a("oname", ONAME)
                            .a("ip", IPUtil.toString(IP))
                            .a("pid", SysJMX.getProcessPID()).cyan()
            );
        }
    }


}
