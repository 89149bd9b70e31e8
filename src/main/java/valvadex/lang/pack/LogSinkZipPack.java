package valvadex.lang.pack;

/**
 * A ZipPack of LogSinkPacks, sent on the log-sink path (DataPackSender.sendLogSink).
 */
public class LogSinkZipPack extends ZipPack {
	/**
	 * Same body as ZipPack; only the type code tells the two apart.
	 */
	public short getPackType() {
		return PackEnum.LOGSINK_ZIP;
	}
}
