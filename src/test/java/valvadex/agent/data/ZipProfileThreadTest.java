/*
 * Checks that profiles sent while trace zipping is on leave the agent together inside one
 * compressed ZipPack. The test turns the static zip settings on, drains the shared request queue
 * and sends three profiles. It then polls the queue for a ZipPack holding the first profile and
 * checks that the other two are in that same pack. The fields capture the settings when JUnit
 * builds the instance, and the @After method puts them back.
 */
package valvadex.agent.data;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;

public class ZipProfileThreadTest {

	private boolean zip = ConfTrace.trace_zip_enabled;
	private int wait2 = ConfTrace.trace_zip_max_wait2_time;

	@After
	public void restore() {
		ConfTrace.trace_zip_enabled = zip;
		ConfTrace.trace_zip_max_wait2_time = wait2;
	}

	@Test
	public void profilesLeaveTogetherInOneZipPack() throws Exception {
		ConfTrace.trace_zip_enabled = true;
		ConfTrace.trace_zip_max_wait2_time = 300;
		// lets a batch begun by another test leave first
		Thread.sleep(500);
		// Empties the queue so that packs other tests left behind are not read as ours.
		while (TcpRequestMgr.getInstance().poll() != null) {
		}
		for (int i = 0; i < 3; i++) {
			TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
			ctx.service_hash = HashUtil.hash("/zip" + i);
			TxRecord tx = new TxRecord();
			tx.service = ctx.service_hash;
			ProfilePack p = new ProfilePack();
			p.transaction = tx;
			DataProfileAgent.sendProfile(ctx, p, false);
		}
		// profiles of other tests may share the batch; ours must all be in one
		List<AbstractPack> recs = null;
		// Polls up to 50 times at 100 ms, about 5 s in all; if no matching pack shows up, recs
		// stays null and services() throws, which fails the test.
		for (int t = 0; t < 50 && recs == null; t++) {
			Thread.sleep(100);
			TcpRequestMgr.Request r;
			while ((r = TcpRequestMgr.getInstance().poll()) != null) {
				if (r.pack instanceof ZipPack && ((ZipPack) r.pack).status == 1) {
					List<AbstractPack> packs = records((ZipPack) r.pack);
					if (services(packs).contains(HashUtil.hash("/zip0"))) {
						recs = packs;
					}
				}
			}
		}
		for (int i = 0; i < 3; i++) {
			assertTrue(services(recs).contains(HashUtil.hash("/zip" + i)));
		}
	}

	/**
	 * Inflates the pack's record bytes in 4 KB steps, then swaps the inflated bytes into records
	 * so getRecords can parse them; the pack passed in is changed by this.
	 */
	private static List<AbstractPack> records(ZipPack zp) throws Exception {
		Inflater inf = new Inflater();
		inf.setInput(zp.records);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!inf.finished()) {
			out.write(buf, 0, inf.inflate(buf));
		}
		zp.records = out.toByteArray();
		return zp.getRecords();
	}

	/**
	 * Keeps the transaction service hash of each ProfilePack and passes over packs of any other
	 * type.
	 */
	private static List<Integer> services(List<AbstractPack> packs) {
		List<Integer> out = new ArrayList<Integer>();
		for (AbstractPack p : packs) {
			if (p instanceof ProfilePack) {
				out.add(((ProfilePack) p).transaction.service);
			}
		}
		return out;
	}
}
