/*
 * Serializes the summary of one finished transaction as a flat, untagged sequence: request data,
 * error data, resource counters, the m-prefixed fields, then flags and an optional field map.
 * Numbers go through writeDecimal except http_method and apdex, which are single bytes, and
 * active, which is a boolean; strings go through writeText. read consumes the same sequence in the
 * same order, so any change to one method must be made to the other.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Summary of one finished transaction, carried in ProfilePack.
 */
public class TxRecord {
	public long txid;
	public long endTime;
	public int elapsed;
	public int service;
	public String txName;
	public String appctx;
	public int status;
	/**
	 * Method code as mapped in WebMethod.names, which documents 0 as unknown; it is sent as one
	 * raw byte, not as a decimal.
	 */
	public byte http_method;
	public int domain;
	public int referer;
	public int userAgent;
	public int ipaddr;
	public long wclientId;
	public int login;
	public String custid;
	public String originUrl;

	public long error;
	public int errorLevel;
	public String error_class;
	public String error_message;

	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int dbcTime;
	public int httpcCount;
	public int httpcTime;
	public int methodCount;
	public int methodTime;

	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcallerStepId;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public int mcaller_spec;
	public int mcaller_url;
	public int mthis_spec;

	public byte apdex;
	public boolean active;
	public int cipher;
	public int step_split_count;
	/**
	 * Optional extra fields. When null, write records only a false flag.
	 */
	public MapValue fields;

	public void write(DataOutputX out) {
		out.writeDecimal(txid);
		out.writeDecimal(endTime);
		out.writeDecimal(elapsed);
		out.writeDecimal(service);
		out.writeText(txName);
		out.writeText(appctx);
		out.writeDecimal(status);
		out.writeByte(http_method);
		out.writeDecimal(domain);
		out.writeDecimal(referer);
		out.writeDecimal(userAgent);
		out.writeDecimal(ipaddr);
		out.writeDecimal(wclientId);
		out.writeDecimal(login);
		out.writeText(custid);
		out.writeText(originUrl);

		out.writeDecimal(error);
		out.writeDecimal(errorLevel);
		out.writeText(error_class);
		out.writeText(error_message);

		out.writeDecimal(cpuTime);
		out.writeDecimal(malloc);
		out.writeDecimal(sqlCount);
		out.writeDecimal(sqlTime);
		out.writeDecimal(sqlFetchCount);
		out.writeDecimal(sqlFetchTime);
		out.writeDecimal(dbcTime);
		out.writeDecimal(httpcCount);
		out.writeDecimal(httpcTime);
		out.writeDecimal(methodCount);
		out.writeDecimal(methodTime);

		out.writeDecimal(mtid);
		out.writeDecimal(mdepth);
		out.writeDecimal(mcaller);
		out.writeDecimal(mcallerStepId);
		out.writeDecimal(mcaller_pcode);
		out.writeDecimal(mcaller_okind);
		out.writeDecimal(mcaller_oid);
		out.writeDecimal(mcaller_spec);
		out.writeDecimal(mcaller_url);
		out.writeDecimal(mthis_spec);

		out.writeByte(apdex);
		out.writeBoolean(active);
		out.writeDecimal(cipher);
		out.writeDecimal(step_split_count);
		// The presence flag lets null be told apart from an empty map. Null writes just false,
		// while an empty map writes true followed by a zero entry count.
		out.writeBoolean(fields != null);
		if (fields != null) {
			fields.write(out);
		}
	}

	/**
	 * Every scalar field is overwritten, but fields is assigned only when the presence flag is
	 * true, so otherwise it keeps whatever it held before.
	 */
	public TxRecord read(DataInputX in) {
		txid = in.readDecimal();
		endTime = in.readDecimal();
		// Int fields are narrowed from the long decimal. txid, endTime, wclientId, error, malloc,
		// mtid, mcaller, mcallerStepId and mcaller_pcode keep full width.
		elapsed = (int) in.readDecimal();
		service = (int) in.readDecimal();
		txName = in.readText();
		appctx = in.readText();
		status = (int) in.readDecimal();
		http_method = in.readByte();
		domain = (int) in.readDecimal();
		referer = (int) in.readDecimal();
		userAgent = (int) in.readDecimal();
		ipaddr = (int) in.readDecimal();
		wclientId = in.readDecimal();
		login = (int) in.readDecimal();
		custid = in.readText();
		originUrl = in.readText();

		error = in.readDecimal();
		errorLevel = (int) in.readDecimal();
		error_class = in.readText();
		error_message = in.readText();

		cpuTime = (int) in.readDecimal();
		malloc = in.readDecimal();
		sqlCount = (int) in.readDecimal();
		sqlTime = (int) in.readDecimal();
		sqlFetchCount = (int) in.readDecimal();
		sqlFetchTime = (int) in.readDecimal();
		dbcTime = (int) in.readDecimal();
		httpcCount = (int) in.readDecimal();
		httpcTime = (int) in.readDecimal();
		methodCount = (int) in.readDecimal();
		methodTime = (int) in.readDecimal();

		mtid = in.readDecimal();
		mdepth = (int) in.readDecimal();
		mcaller = in.readDecimal();
		mcallerStepId = in.readDecimal();
		mcaller_pcode = in.readDecimal();
		mcaller_okind = (int) in.readDecimal();
		mcaller_oid = (int) in.readDecimal();
		mcaller_spec = (int) in.readDecimal();
		mcaller_url = (int) in.readDecimal();
		mthis_spec = (int) in.readDecimal();

		// apdex is read as a raw byte to match writeByte, not as a decimal.
		apdex = in.readByte();
		active = in.readBoolean();
		cipher = (int) in.readDecimal();
		step_split_count = (int) in.readDecimal();
		if (in.readBoolean()) {
			// MapValue.read returns the same instance, so this cast matches. Each entry's value is
			// rebuilt through readValue by its type code.
			fields = (MapValue) new MapValue().read(in);
		}
		return this;
	}
}
