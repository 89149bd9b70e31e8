package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class CompressUtil {

	/**
	 * Deflates the bytes in zlib format (read back with java.util.zip.Inflater).
	 */
	public static byte[] doZip(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}
}
