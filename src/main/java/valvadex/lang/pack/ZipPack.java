package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A batch of packs in one frame. setRecords writes each pack (type code, then body) into
 * records; with status 1 the sender has compressed records with CompressUtil.doZip, and the
 * receiver must undo that before getRecords.
 */
public class ZipPack extends AbstractPack {
	public byte status;
	public int recordCount;
	public byte[] records;

	public void setRecords(List<AbstractPack> packs) {
		DataOutputX out = new DataOutputX();
		// writePack puts each pack's short type code before its body, and getRecords relies on
		// that code to pick the class.
		for (int i = 0; i < packs.size(); i++) {
			out.writePack(packs.get(i));
		}
		this.records = out.toByteArray();
		// getRecords loops on recordCount, since records carries no count of its own.
		this.recordCount = packs.size();
	}

	public List<AbstractPack> getRecords() {
		List<AbstractPack> packs = new ArrayList<AbstractPack>(recordCount);
		DataInputX in = new DataInputX(records);
		for (int i = 0; i < recordCount; i++) {
			AbstractPack p = PackEnum.create(in.readShort());
			p.read(in);
			packs.add(p);
		}
		return packs;
	}

	public short getPackType() {
		return PackEnum.ZIP;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeByte(status);
		dout.writeDecimal(recordCount);
		dout.writeBlob(records);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.status = din.readByte();
		this.recordCount = (int) din.readDecimal();
		this.records = din.readBlob();
		return this;
	}
}
