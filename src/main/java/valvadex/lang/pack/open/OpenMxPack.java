package valvadex.lang.pack.open;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;

public class OpenMxPack extends AbstractPack {
	public List<OpenMx> records;

	public void setRecords(List<OpenMx> records) {
		this.records = records;
	}

	public short getPackType() {
		return PackEnum.OPENMX;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		int cnt = records == null ? 0 : records.size();
		dout.writeDecimal(cnt);
		for (int i = 0; i < cnt; i++) {
			records.get(i).write(dout);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		int cnt = (int) din.readDecimal();
		this.records = new ArrayList<OpenMx>(cnt);
		for (int i = 0; i < cnt; i++) {
			records.add(new OpenMx().read(din));
		}
		return this;
	}
}
