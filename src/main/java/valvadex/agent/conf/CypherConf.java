package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

/**
 * The network keys of the current collector session, set from the server's key-reset reply.
 * The reply body is, encrypted with the access key's cypher when cypher_level > 0:
 * blob session key (cypher_level/8 bytes, 16 at level 0), int transfer key, int hide key.
 */
public class CypherConf {
	public static int TRANSFER_KEY = 0;
	public static Cypher cypher;

	public static void updateNetCypherKey(byte[] body) {
		if (Configure.getInstance().cypher_level > 0) {
			// At level 0 the body arrives plain; otherwise it is decrypted with the access key's
			// cypher first.
			body = SecurityMaster.getInstance().cypher.decrypt(body, 0, body.length);
		}
		DataInputX in = new DataInputX(body);
		// The reads must follow body order: the blob, then the transfer key, then the hide key.
		byte[] key = in.readBlob();
		int transferKey = in.readInt();
		int hideKey = in.readInt();
		cypher = new Cypher(key, hideKey);
		TRANSFER_KEY = transferKey;
	}
}
