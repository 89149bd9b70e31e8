/*
 * Serializes the periodic counter snapshot after the common header. It mixes fixed-width fields,
 * written as short, int and float, with variable-length decimals. read must consume the same
 * fields in the same order and with the same widths as write, so a new field has to be added at
 * the same position in both methods.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The periodic counter snapshot: the counter tasks fill it each cycle and DataPackSender sends it.
 */
public class CounterPack1 extends AbstractPack {
	public short apType;
	public long starttime;
	public int duration;
	public int containerKey;
	public int host_ip;

	public float tps;
	public float arrival_rate;
	public int resp_time;
	public int service_count;
	public int service_error;
	public long service_time_sum;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int apdex_total;

	public int active_tx_count;
	public short[] active_tx_slice;

	public float cpu;
	public float cpu_proc;
	public int cpu_cores;
	public float metering;
	public long cputime;
	public float mem;
	public float disk;

	public long heap_tot;
	public long heap_max;
	public long heap_use;

	public short getPackType() {
		return PackEnum.COUNTER;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeShort(apType);
		dout.writeDecimal(starttime);
		dout.writeDecimal(duration);
		dout.writeDecimal(containerKey);
		// host_ip is a fixed 4-byte int, unlike the decimals around it, and read matches it with
		// readInt.
		dout.writeInt(host_ip);

		dout.writeFloat(tps);
		dout.writeFloat(arrival_rate);
		dout.writeDecimal(resp_time);
		dout.writeDecimal(service_count);
		dout.writeDecimal(service_error);
		dout.writeDecimal(service_time_sum);
		dout.writeDecimal(apdex_satisfied);
		dout.writeDecimal(apdex_tolerated);
		dout.writeDecimal(apdex_total);

		dout.writeDecimal(active_tx_count);
		// A null slice array goes out as count 0 and comes back as an empty array.
		int n = active_tx_slice == null ? 0 : active_tx_slice.length;
		dout.writeDecimal(n);
		for (int i = 0; i < n; i++) {
			// Each slice element is a fixed 2-byte short, read back with readShort.
			dout.writeShort(active_tx_slice[i]);
		}

		dout.writeFloat(cpu);
		dout.writeFloat(cpu_proc);
		dout.writeDecimal(cpu_cores);
		dout.writeFloat(metering);
		dout.writeDecimal(cputime);
		dout.writeFloat(mem);
		dout.writeFloat(disk);

		dout.writeDecimal(heap_tot);
		dout.writeDecimal(heap_max);
		dout.writeDecimal(heap_use);
	}

	/**
	 * The int fields were written from ints, so the (int) casts on their decimals give the same
	 * values back.
	 */
	public Pack read(DataInputX din) {
		super.read(din);
		this.apType = din.readShort();
		this.starttime = din.readDecimal();
		this.duration = (int) din.readDecimal();
		this.containerKey = (int) din.readDecimal();
		this.host_ip = din.readInt();

		this.tps = din.readFloat();
		this.arrival_rate = din.readFloat();
		this.resp_time = (int) din.readDecimal();
		this.service_count = (int) din.readDecimal();
		this.service_error = (int) din.readDecimal();
		this.service_time_sum = din.readDecimal();
		this.apdex_satisfied = (int) din.readDecimal();
		this.apdex_tolerated = (int) din.readDecimal();
		this.apdex_total = (int) din.readDecimal();

		this.active_tx_count = (int) din.readDecimal();
		int n = (int) din.readDecimal();
		this.active_tx_slice = new short[n];
		for (int i = 0; i < n; i++) {
			active_tx_slice[i] = din.readShort();
		}

		this.cpu = din.readFloat();
		this.cpu_proc = din.readFloat();
		this.cpu_cores = (int) din.readDecimal();
		this.metering = din.readFloat();
		this.cputime = din.readDecimal();
		this.mem = din.readFloat();
		this.disk = din.readFloat();

		this.heap_tot = din.readDecimal();
		this.heap_max = din.readDecimal();
		this.heap_use = din.readDecimal();
		return this;
	}
}
